/*
 * Builds a rule from an XML element: the element text becomes the compared value, and its metric,
 * condition and type attributes fill the other fields.
 */
package app.scheduling;

import org.w3c.dom.Element;

public final class CriteriaRule {
    public String metric;
    public String condition;
    public String type;
    public String value;

    public static CriteriaRule parse(Element manifestElement) {
        CriteriaRule rule = new CriteriaRule();

        rule.value = manifestElement.getTextContent();
        rule.metric = manifestElement.getAttribute("metric");
        rule.condition = manifestElement.getAttribute("condition");
        rule.type = manifestElement.getAttribute("type");

        return rule;
    }
}
