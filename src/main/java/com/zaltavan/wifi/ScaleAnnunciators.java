/*
 * Mutable set of boolean display flags in two parallel groups of eighteen, one suffixed Pos and
 * one Neg, with matching names in each group. Each group has its own reset method, and resetAll
 * clears both. The constructor calls resetAll, so a new instance starts with every flag false.
 */
package com.zaltavan.wifi;

public class ScaleAnnunciators {

    public boolean motion_up_1_Pos;
    public boolean net_down_1_Pos;
    public boolean period_1_Pos;
    public boolean PrintRight_1_Pos;
    public boolean test_2_Pos;
    public boolean down_2_Pos;
    public boolean ID_2_Pos;
    public boolean period_2_Pos;
    public boolean colon_23_Pos;
    public boolean period_3_Pos;
    public boolean Right_arrow3_Pos;
    public boolean up_arrow_34_Pos;
    public boolean load_down_4_Pos;
    public boolean colon_45_Pos;
    public boolean CAL_45_Pos;
    public boolean lb_5_Pos;
    public boolean kg_5_Pos;
    public boolean GrossDown_6_Pos;

    /**
     * Each Neg field mirrors a Pos field above, in the same declaration order.
     */
    public boolean motion_up_1_Neg;
    public boolean net_down_1_Neg;
    public boolean period_1_Neg;
    public boolean PrintRight_1_Neg;
    public boolean test_2_Neg;
    public boolean down_2_Neg;
    public boolean ID_2_Neg;
    public boolean period_2_Neg;
    public boolean colon_23_Neg;
    public boolean period_3_Neg;
    public boolean Right_arrow3_Neg;
    public boolean up_arrow_34_Neg;
    public boolean load_down_4_Neg;
    public boolean colon_45_Neg;
    public boolean CAL_45_Neg;
    public boolean lb_5_Neg;
    public boolean kg_5_Neg;
    public boolean GrossDown_6_Neg;

    /**
     * Creates a new instance and reset the object
     */
    public ScaleAnnunciators() {
        resetAll();
    }

    /**
     * Clears all eighteen Pos fields, in an order that differs from declaration order. A new Pos
     * field must be added here by hand, or it will survive a reset.
     */
    public void resetPositive() {
        motion_up_1_Pos = false;
        net_down_1_Pos = false;
        test_2_Pos = false;
        down_2_Pos = false;
        colon_23_Pos = false;
        period_3_Pos = false;
        up_arrow_34_Pos = false;
        load_down_4_Pos = false;
        colon_45_Pos = false;
        period_2_Pos = false;
        CAL_45_Pos = false;
        lb_5_Pos = false;
        kg_5_Pos = false;
        period_1_Pos = false;
        GrossDown_6_Pos = false;
        Right_arrow3_Pos = false;
        ID_2_Pos = false;
        PrintRight_1_Pos = false;
    }

    /**
     * Clears all eighteen Neg fields. A new Neg field needs its own line here in the same way.
     */
    public void resetNegative() {
        motion_up_1_Neg = false;
        net_down_1_Neg = false;
        test_2_Neg = false;
        down_2_Neg = false;
        colon_23_Neg = false;
        period_3_Neg = false;
        up_arrow_34_Neg = false;
        load_down_4_Neg = false;
        colon_45_Neg = false;
        period_2_Neg = false;
        CAL_45_Neg = false;
        lb_5_Neg = false;
        kg_5_Neg = false;
        period_1_Neg = false;
        GrossDown_6_Neg = false;
        Right_arrow3_Neg = false;
        ID_2_Neg = false;
        PrintRight_1_Neg = false;
    }

    /**
     * The two groups are separate sets of fields, so the order of these calls does not change the
     * result.
     */
    public void resetAll() {
        resetNegative();
        resetPositive();
    }

}
