/*
 * The rule stays null until resolveRule finds one by name, so getRule may return null and toString
 * marks whether one was found.
 */
package com.norsarix.i.sensor.unit;

import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;

import java.util.ArrayList;

/**
 * A unit name with an optional conversion rule, resolved by the rule's name
 */
public class UnitReference {

    private UnitRule rule;
    private final String name;
    private final String ruleName;

    public UnitReference(String unit, String ruleName) {
        this.name = unit;
        this.ruleName = ruleName;
    }

    /**
     * A blank rule name leaves the rule unset; otherwise the first rule whose name matches,
     * ignoring case, is kept. With no match only a warning is logged and any earlier rule is kept.
     */
    public void resolveRule(ArrayList<UnitRule> specs) {
        if (TextHelper.isBlank(ruleName)) {
            return;
        }
        for (UnitRule rule : specs) {
            if (rule.getName().equalsIgnoreCase(ruleName)) {
                this.rule = rule;
                Logger.debug("UnitSpec", "Set rule '" + ruleName + "' to " + name);
                return;
            }
        }

        Logger.warning("UnitSpec", "Rule not defined '" + ruleName + "'");
    }

    public UnitRule getRule() {
        return rule;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return (rule == null ? name : name + "(inc rule)");
    }
}
