package app.dataconnector;

import com.google.common.base.Strings;

import java.util.ArrayList;

import app.geometry.HitArea;

import org.w3c.dom.Element;

import uk.org.galrivio.log.Log2;

/**
 * Class for storing and creating EventSource objects.
 */
public final class EventSource
{
    public int widgetId;
    public int sourceId;
    public int targetId;

    public  boolean enabled;
    public HitArea bounds;

    public String actionType;
    public String triggerType;

    public String   triggerCode;
    public String         source;
    public String         target;
    public String     layoutCode;
    public String    commandCode;

    /**
     * Create EventSource objects from the list of nodes.
     *
     * @param nodeList An ArrayList of DOM Elements.
     * @param offsetX The horizontal offset for this widget.
     * @param offsetY The vertical offset for this widget.
     * @param width The width value for this widget.
     * @param height The height value for this widget.
     * @param enabled A boolean value stating whether this widget is enabled.
     * @return An ArrayList of EventSource objects.
     */
    public static ArrayList createFromNodeList(
            final ArrayList         nodeList,
            final int offsetX,
            final int offsetY,
            final int width,
            final int height, final boolean enabled)
    {

        ArrayList list = new ArrayList();

        // The Element cast sits outside the try, so a node that is not an Element throws out of
        // the method. Failures inside the try only skip their node, so the list may be shorter
        // than the input, and it is empty for an empty input.
        for (Object eventAction : nodeList)
        {
            final Element    element = (Element) eventAction;
            try {
                final EventSource action = new EventSource();

                // The id is parsed only as a check and never stored. A missing or non-numeric id
                // skips the node.
                Integer.parseInt(element.getAttribute("id"));

                action.actionType = element.getAttribute("actionType");
                action.triggerType = element.getAttribute("triggerType");

                action.triggerCode  = element.getAttribute("triggerCode");
                // A missing or empty widgetId, sourceId or targetId becomes 0. A non-numeric value
                // skips the whole node.
                action.widgetId  = Strings.isNullOrEmpty(element.getAttribute("widgetId"))
                        ?  0 : Integer.parseInt(element.getAttribute("widgetId")) ;

                action.sourceId = Strings.isNullOrEmpty(element.getAttribute("sourceId"))
                        ? 0 : Integer.parseInt(element.getAttribute("sourceId"));

                action.source = element.getAttribute("source");
                action.targetId = Strings.isNullOrEmpty(element.getAttribute("targetId"))
                        ? 0 : Integer.parseInt(element.getAttribute("targetId"));

                action.target = element.getAttribute("target");
                action.layoutCode = element.getAttribute("layoutCode");
                action.commandCode = element.getAttribute("commandCode");
                action.enabled = enabled;
                // Every action from one call gets the same enabled flag and the same bounds, built
                // from the widget offset and size.
                action.bounds = new HitArea(offsetX, offsetY, width, height);

                list.add(action);

            } catch (Exception ex) {
                Log2.tag("XFA:Action").debug("createFromNodeList: failed to create action from node, e = %s", ex.getMessage());
            }
        }
        return list;
    }

    /**
     * Create an EventSource object from the schedule Element.
     * @param scheduleElement DOM element from the Schedule storing the EventSource object.
     * @return EventSource object.
     */
    public static EventSource createFromSchedule(final Element scheduleElement)
    {
        // Schedule actions are fixed as disabled webhook triggers from "schedule" to "screen" with
        // zero-size bounds. Only actionType, triggerCode, layoutCode and commandCode come from the
        // element.
        final EventSource action = new EventSource();

        // scheduleid is parsed only to reject a missing or non-numeric value. Unlike
        // createFromNodeList, the exception reaches the caller.
        Integer.parseInt(scheduleElement.getAttribute("scheduleid"));

        action.actionType = scheduleElement.getAttribute("actionType");

        action.triggerType = "webhook";
        action.triggerCode = scheduleElement.getAttribute("triggerCode");
        action.widgetId = 0;
        action.sourceId = 0;
        action.source = "schedule";
        action.targetId = 0;
        action.target = "screen";
        action.layoutCode = scheduleElement.getAttribute("layoutCode");
        action.commandCode = scheduleElement.getAttribute("commandCode");
        action.enabled = false;
        action.bounds = new HitArea(0, 0, 0, 0);

        return action;
    }
}
