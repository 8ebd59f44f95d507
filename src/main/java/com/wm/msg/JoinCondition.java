package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A condition over documents of several types with the same activation: joinType 1 (AND) runs
 * its service once all of them arrived, 2 (XOR) for the first of them, 3 for each at once.
 */
public class JoinCondition extends SimpleCondition {

    private final int joinType;

    public JoinCondition(IData data) {
        super(data);
        IDataCursor c = data.getCursor();
        joinType = IDataUtil.getInt(c, "joinType", 0);
        c.destroy();
    }

    public String getType() {
        return "join";
    }

    public int getJoinType() {
        return joinType;
    }

    /** The document types of the join. */
    public String[] getDocumentArray() {
        return getMessageTypes().toArray(new String[0]);
    }
}
