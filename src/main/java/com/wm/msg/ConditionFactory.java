package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Makes the conditions of triggers from their data, by its "type": "simple" (the default) or
 * "join".
 */
public class ConditionFactory {

    private static final Map<String, Function<IData, ICondition>> KINDS = new ConcurrentHashMap<>();

    /** Registers the kinds of condition; triggers can be read from then on. */
    public static void initialize() {
        KINDS.put("simple", SimpleCondition::new);
        KINDS.put("join", JoinCondition::new);
    }

    public static ICondition create(IData data) {
        IDataCursor c = data.getCursor();
        String type = IDataUtil.getString(c, "type");
        c.destroy();
        Function<IData, ICondition> kind = KINDS.get(type == null ? "simple" : type);
        if (kind == null) {
            throw new IllegalArgumentException("unknown condition type " + type);
        }
        return kind.apply(data);
    }
}
