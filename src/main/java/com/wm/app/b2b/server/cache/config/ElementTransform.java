/*
 * Turns a nested IData tree of OP1/OPR/OP2 entries into an Ehcache search Criteria. evaluate
 * recurses into any operand that is itself an IData, and main builds and prints a two-level
 * example.
 */
package com.wm.app.b2b.server.cache.config;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.expression.Criteria;

public class ElementTransform {
	
	public static void main(String[] args) {
		IData in1 = IDataFactory.create();
		IDataCursor cursor1 = in1.getCursor();
		IDataUtil.put(cursor1, "OP1", "Age");
		IDataUtil.put(cursor1, "OPR", "lt");
		IDataUtil.put(cursor1, "OP2", "32");
		
		IData in2 = IDataFactory.create();
		IDataCursor cursor2 = in2.getCursor();
		IDataUtil.put(cursor2, "OP1", "Gender");
		IDataUtil.put(cursor2, "OPR", "eq");
		IDataUtil.put(cursor2, "OP2", "Female");
		
		IData in3= IDataFactory.create();
		IDataCursor cursor3 = in3.getCursor();
		IDataUtil.put(cursor3, "OP1", in1);
		IDataUtil.put(cursor3, "OPR", "OR");
		IDataUtil.put(cursor3, "OP2", in2);
		

		// Evaluates to (Age lt "32") OR (Gender eq "Female"), with both leaf values passed as
		// Strings.
		System.out.println(evaluate(in3));
	}
	
	public static Criteria evaluate(IData in) {
		IDataCursor cursor = in.getCursor();
		Object opr = IDataUtil.get(cursor, "OPR");
		// A node with no OPR yields null, which a parent then passes on as an operand.
		if(null == opr) {
			return null;
		}
		Object op1 = IDataUtil.get(cursor, "OP1");
		Object op2 = IDataUtil.get(cursor, "OP2");
		Criteria operand1 = null;
		
		if(op1 instanceof IData) {
			operand1 = evaluate((IData)op1);
		}
		Criteria operand2 = null;
		// The branch depends only on OP2: an IData OP2 makes this a join of two sub-results, and
		// OP1 contributes null unless it is IData too.
		if(op2 instanceof IData) {
			operand2 = evaluate((IData)op2);
			return new ConditionOperatorLaoder().create(operand1, operand2, opr.toString());
		}else {
			// Leaf case: the text of OP1 names the attribute and OP2 is passed unchanged as the
			// operand; a null OP1 here throws NullPointerException.
			Attribute<String> attr = new Attribute<String>(op1.toString());
			return new ComparisonOperatorLaoder().create(attr, op2, opr.toString());
		}
		
		
	}

}
