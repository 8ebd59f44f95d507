package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.msg.JoinCondition;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks join conditions and drops the join state of triggers that leave.
 */
public class JoinManager {

    private static final JoinManager DEFAULT = new JoinManager();

    public static JoinManager getDefault() {
        return DEFAULT;
    }

    /** A join is valid with a join type 1 (AND), 2 (XOR) or 3, over at least two distinct document types. */
    public boolean isValid(Trigger trigger, JoinCondition condition) {
        String[] types = condition.getDocumentArray();
        Set<String> distinct = new HashSet<>();
        for (String t : types) {
            distinct.add(t);
        }
        return condition.getJoinType() >= 1 && condition.getJoinType() <= 3 && types.length >= 2
                && distinct.size() == types.length;
    }

    /** Drops the join states and cached documents of the trigger. */
    public void deleteJoin(Trigger trigger) throws SQLException {
        JoinDBUtil.deleteTrigger(trigger.getName());
    }
}
