package app.scheduling;

import android.content.Context;
import android.location.Location;

import com.cocoahero.android.geojson.Point;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import org.joda.time.format.DateTimeFormatter;
import app.command.TimedEntry;
import app.dataconnector.DataConnector;
import app.dataconnector.EventSource;
import app.stat.LogWriter;
import app.geo.GeofenceChecker;
import events.LayoutAction;
import errors.InvalidScheduleException;
import uk.org.galrivio.adspace.AdspaceExchangeManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Core scheduling engine.
 *
 * Manages the collection of resolved {@link ScheduleItem}s for the current playback cycle.
 * Responsibilities include:
 *
 * <ul>
 *   <li>Parsing the XMDS schedule XML into typed collections (scheduled layouts, overlays,
 *       actions, data-connectors, and timed commands).</li>
 *   <li>Resolving which schedules are currently active by evaluating date ranges, criteria,
 *       hourly play-count caps, and geofences.</li>
 *   <li>Partitioning resolved items into priority bands (normal play, priority interrupts,
 *       overlays, and sync events) and building the ordered playback queue.</li>
 *   <li>Injecting the Adspace Exchange (AXE) spot when SOV credits are available.</li>
 * </ul>
 */
public final class ScheduleManager {
    /** All parsed schedule items from the latest schedule.xml snapshot. */
    public final ArrayList<ScheduleItem> scheduleItems = new ArrayList<>();
    /** Timed command entries from the schedule. */
    public final ArrayList<TimedEntry> commands = new ArrayList<>();
    /** Action entries from the schedule. */
    public final ArrayList<EventSource> actions = new ArrayList<>();
    /** Data-connector entries from the schedule. */
    public final ArrayList<DataConnector> dataConnectors = new ArrayList<>();
    /** Global dependants listed in the schedule. */
    public final ArrayList<String> globalDependants = new ArrayList<>();
    /** Commands already run (code and date), kept across the assessments that each read the schedule anew. */
    public static final java.util.HashSet<String> commandsRun = new java.util.HashSet<>();


    public ScheduleItem defaultItem;
    public final Context context;
    public final AdspaceExchangeManager adspaceExchange;
    public final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    public int currentLayoutId = 0; // used when deciding if schedules are valid
    public final DailyValueCache playCounts;

    /**
     * Constructs a ScheduleManager.
     *
     * @param context         the Android application context for file and resource access
     * @param adspaceExchange the AXE manager used to inject adspace spots into the rotation
     * @param dhpc            the cache of hourly play counts per schedule
     * @param defaultItem     the default schedule item
     */
    public ScheduleManager(final Context context, AdspaceExchangeManager adspaceExchange, DailyValueCache dhpc, ScheduleItem defaultItem){
        this.context = context;
        this.adspaceExchange = adspaceExchange;
        this.playCounts = dhpc;
        this.defaultItem = defaultItem;
    }

    /**
     * Finds the earliest upcoming time at which a schedule item starts or ends, or at which
     * one of its criteria expires.
     *
     * @return the earliest such {@link LocalDateTime} found
     */
    public static LocalDateTime latestValidTo(ArrayList<ScheduleItem> items) {
        LocalDateTime dt = new LocalDateTime();
        // The result is never later than one day from now. With no items, or none that lower it,
        // exactly that day bound is returned.
        LocalDateTime to = new LocalDateTime().plusDays(1);

        for (ScheduleItem i : items) {
            // Items spanning more than 50 years either side only contribute their criteria expiry.
            if (
                !i.fromDate.isBefore(new LocalDateTime().minusYears(50))
                && !i.toDate.isAfter(new LocalDateTime().plusYears(50))
            ) {
                // Expired?
                if (i.toDate.isBefore(dt)) continue;

                // Only enabled items whose end falls before the current bound lower it. Only then
                // are their criteria expiries checked. Example: now 10:00, an end at 14:00 and a
                // criterion expiring at 12:00 give 12:00.
                if (i.enabledFlag && i.toDate.isBefore(to)) {
                    to = i.toDate;

                    if (!i.mediaItems.isEmpty()) {
                        for (CriteriaRule rule : i.mediaItems) {
                            try {
                                // A failing expiry lookup is ignored, so one bad rule neither ends
                                // the scan nor lowers the bound.
                                LocalDateTime crit = CriteriaManager.getInstance().getExpiry(rule.metric);

                                if(crit.isBefore(to)){
                                    to = crit;
                                }
                            }catch (Exception e){
                            }
                        }
                    }
                    continue;
                }

                // Items not enabled contribute their start date instead of their end date.
                if(!i.enabledFlag && i.fromDate.isBefore(to)){
                    to = i.fromDate;
                }
                continue;
            }

            if(!i.mediaItems.isEmpty()) {
                for (CriteriaRule rule : i.mediaItems) {
                    try {
                        LocalDateTime crit = CriteriaManager.getInstance().getExpiry(rule.metric);

                        if(crit.isBefore(to)){
                            to = crit;
                        }
                    }catch (Exception e){
                    }
                }
            }
        }

        return to;
    }

    /**
     * Selects the priority-winner overlay schedule items to render this playback cycle.
     *
     * Iterates the full schedule list and groups overlays by priority. Timed overlays take
     * precedence over all non-timed overlays unconditionally, so when any timed overlay is
     * present the result contains only timed overlays and no non-timed ones. Among non-timed
     * overlays, only the highest-priority band is kept and each item is tagged with a 1-based
     * index within that band.
     *
     * @param items the full resolved schedule item snapshot
     * @return overlay items tagged with their {@code tag} index, ready to pass to the playback renderer
     */
    public static ArrayList<ScheduleItem> selectOverlays(ArrayList<ScheduleItem> items) {
        ArrayList<ScheduleItem> timedOverlays = new ArrayList<>();
        ArrayList<ScheduleItem> winningGroup = new ArrayList<>();
        int winningOffset = 0;

        for (ScheduleItem i : items) {
            if (!i.useCache) continue;

            if (i.hasTimeout) {
                timedOverlays.add(i);
            } else {
                // Bands start at 0, so items with a negative priority never join. A higher
                // priority drops the band collected so far, and tag restarts from 1. Example:
                // priorities 0, 5, 5 end as the two 5s tagged 1 and 2.
                if (i.startOffset > winningOffset) {
                    winningGroup.clear();
                    winningOffset = i.startOffset;
                }
                if (i.startOffset == winningOffset) {
                    i.tag = winningGroup.size() + 1;
                    winningGroup.add(i);
                }
            }
        }

        // Timed overlays are returned without a tag and with no priority filtering.
        return timedOverlays.size() > 0 ? timedOverlays : winningGroup;
    }

    /**
     * Selects the priority-winner sync-event items to render this cycle.
     * Only items flagged as sync events that are not overlays, defaults, interrupts or
     * timed items are considered.
     *
     * @param items the full resolved schedule item snapshot
     * @return sync-event items at the highest priority band, ready to render
     */
    public static ArrayList<ScheduleItem> selectSyncEvents(ArrayList<ScheduleItem> items) {
        ArrayList<ScheduleItem> winningGroup = new ArrayList<>();
        int winningOffset = 0;

        for (ScheduleItem i : items) {
            if (i.useCache) {
                continue;
            } else if (i.alwaysOn) {
                continue;
            } else if (i.isScheduled()) {
                continue;
            } else if (i.hasTimeout) {
                continue;
            } else if (i.dirty) {
                if (i.startOffset > winningOffset) {
                    winningGroup.clear();
                    winningOffset = i.startOffset;
                }
                if (i.startOffset == winningOffset) {
                    i.tag = winningGroup.size() + 1;
                    winningGroup.add(i);
                }
            }
        }

        return winningGroup;
    }

    /**
     * Partitions a flat list of {@link ScheduleItem}s into cycle-playback groups.
     *
     * Items marked as {@code paused} (cycle-playback) are grouped by their shared label key.
     * Non-paused items stay in a separate default entry. Each cycle group's {@code subItems}
     * list is populated with all members of that group so the renderer can cycle through them.
     *
     * @param items the full resolved schedule item snapshot
     * @return the default (non-paused) group list, for use by standard playback
     */
    public static ArrayList<ScheduleItem> groupCyclePlayback(ArrayList<ScheduleItem> items) {
        Hashtable<String, ArrayList<ScheduleItem>> groups = new Hashtable<>();
        groups.put("flat", new ArrayList<ScheduleItem>());

        for (ScheduleItem s : items) {
            // Cleared first so that items grouped in an earlier call do not keep their old
            // members.
            s.subItems.clear();

            if (s.paused) {
                // The first paused item seen for a group key stands for the whole group in the
                // flat list. Later items with the same key go only into the group list. Example:
                // A(g1), B(g1), C(unpaused) give flat = A, C and A.subItems = new item, B.
                // Hashtable rejects null keys, so a paused item needs a non-null label. A key
                // equal to "flat" puts the item straight into the flat list.
                if (!groups.containsKey(s.label)) {
                    groups.get("flat").add(s);
                    groups.put(s.label, new ArrayList<ScheduleItem>());
                } else {
                    groups.get(s.label).add(s);
                }
            } else {
                groups.get("flat").add(s);
            }
        }

        // For the flat section...
        for (ScheduleItem s : groups.get("flat")) {
            // Add to the subItems the respective HashTable group.
            if (s.paused) {
                // Index 0 of each group holds a new, empty ScheduleItem. The first member of a
                // group sits in the flat list, not in its own group list, so subItems holds only
                // the later members after this entry.
                s.subItems.add(new ScheduleItem());
                s.subItems.addAll(groups.get(s.label));
            }
        }
        return groups.get("flat");
    }

    /**
     * Parses a single {@code <layout>}, {@code <default>}, or overlay XML element
     * into a {@link ScheduleItem}.
     *
     * Populates all fields including date range, priority, shareOfVoice slot, geoAware rules,
     * cycle-playback config, and nested {@code <dependents>} / {@code <criteria>} child elements.
     *
     * @param n    the parsed {@link Element} to read attributes and children from
     * @param type the element tag name: {@code "layout"}, {@code "default"}, or {@code "overlays"}
     * @return a fully populated {@link ScheduleItem}
     */
    public ScheduleItem parseScheduleItem(Element n, String type) {
        ScheduleItem s = new ScheduleItem();

        s.layoutName = type;
        // parseInt and the date parser throw on missing or malformed values. The catch in
        // loadFromFile sits outside its element loop, so a throw here leaves the later elements of
        // the file unread.
        s.layoutId = Integer.parseInt(n.getAttribute("file"));
        s.fileName = s.layoutId + ".xlf";
        s.hasTimeout = false;
        s.alwaysOn = s.layoutName.equals("default");
        String dependString = n.getAttribute("dependents");

        if (!Strings.isNullOrEmpty(dependString)) {
            s.fileList = new ArrayList<>(Arrays.asList(dependString.split(",")));
        } else {
            s.fileList = new ArrayList<>();
        }

        // Handle Overlays and Layouts with dates.
        if (type.equals("layout") || type.equals("overlays")) {
            s.fromDate = dateFormatter.parseLocalDateTime(n.getAttribute("fromdt"));
            s.toDate = dateFormatter.parseLocalDateTime(n.getAttribute("todt"));

            // startOffset is read from the priority attribute and priority from scheduleid. The
            // band selection compares startOffset, and the hourly play counts are keyed by
            // priority.
            s.startOffset = Integer.parseInt(n.getAttribute("priority"));
            s.priority = Integer.parseInt(n.getAttribute("scheduleid"));

            // Overlays
            s.useCache = type.equals("overlays");

            // syncEvent
            s.dirty = n.getAttribute("syncEvent").equals("1");

            if (n.hasAttribute("shareOfVoice")) {
                s.sequence = Integer.parseInt(n.getAttribute(
                        "shareOfVoice"));
            }

            if (n.hasAttribute("duration")) {
                try {
                    int duration = Integer.parseInt(n.getAttribute("duration"));
                    if (duration < 0) {
                        Log2.tag("XFA:ScheduleManager").warn(
                                "getScheduleItemFromElement: negative duration %s for layout %s, clamping to 0",
                                duration, s.layoutId
                        );
                        // A negative duration is stored as 0. A non-numeric duration leaves
                        // timeout at whatever ScheduleItem starts with.
                        duration = 0;
                    }
                    s.timeout = duration;
                } catch (NumberFormatException e) {
                    Log2.tag("XFA:ScheduleManager").warn(
                            "getScheduleItemFromElement: invalid duration '%s' for layout %s",
                            n.getAttribute("duration"), s.layoutId
                    );
                }
            }

            if (n.hasAttribute("isGeoAware") && n.hasAttribute("geoLocation")) {
                s.requiresLocation = Integer.parseInt(n.getAttribute("isGeoAware")) == 1;
                s.geofence = n.getAttribute("geoLocation");
            }

            if (n.hasAttribute("cyclePlayback")) {
                try {
                    // paused and label are set before playCount is parsed, so an invalid playCount
                    // still leaves the item in cycle playback with its group key.
                    s.paused = Integer.parseInt(
                        n.getAttribute("cyclePlayback")
                    ) == 1 ? true : false;
                    s.label = n.getAttribute("groupKey");
                    s.count = Integer.parseInt(
                        n.getAttribute("playCount")
                    );

                } catch (NumberFormatException e) {
                    Log2.tag("XFA:ScheduleManager").debug(
                        "getScheduleItemFromElement: invalid cycle playback configuration."
                    );
                }
            }

            if (n.hasAttribute("maxPlaysPerHour")) {
                try {
                    // index holds the hourly play cap. Zero or a missing attribute means no cap in
                    // resolveActiveSchedules.
                    s.index = Integer.parseInt(
                        n.getAttribute("maxPlaysPerHour")
                    );
                } catch (NumberFormatException e) {
                    Log2.tag("XFA:ScheduleManager").debug(
                            "getScheduleItemFromElement: invalid maxPlaysPerHour."
                    );
                }
            }
        } else {
            // Defaults
            s.fromDate = dateFormatter.parseLocalDateTime("2000-01-01 00:00:00");
            // A fixed past range. resolveActiveSchedules skips the date check for these items, but
            // latestValidTo skips them as expired once this end date has passed.
            s.toDate = dateFormatter.parseLocalDateTime("2020-01-01 00:00:00");
            // Used to establish default priority.
            s.startOffset = 0;
            s.priority = -1;
            s.useCache = false;
        }

        // Regardless of type let's add extra info in children.
        NodeList children = n.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            if (child instanceof Element) {
                if (child.getNodeName().equals("dependents")) {
                    Node adSpot = child;
                    NodeList nodeList2 = adSpot.getChildNodes();

                    for (int index = 0; index < nodeList2.getLength(); index++) {
                        Node childnode = nodeList2.item(index);

                        if (childnode instanceof Element) {
                            s.fileList.add(childnode.getTextContent());
                        }
                    }
                } else if (child.getNodeName().equals("criteria")) {
                    CriteriaRule rule = CriteriaRule.parse((Element) child);
                    s.mediaItems.add(rule);

                }
            }
        }

        return s;
    }

    /**
     * Parses {@code schedule.xml} from internal storage into the scheduling collections
     * ({@link #scheduleItems}, {@link #commands}, {@link #actions}, {@link #dataConnectors},
     * {@link #globalDependants}).
     *
     * @throws InvalidScheduleException if the downloaded schedule cannot be parsed as XML
     */
    public void loadFromFile() throws InvalidScheduleException {
        try {
            // Init a new document builder
            scheduleItems.clear();
            commands.clear();
            actions.clear();
            dataConnectors.clear();

            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Runs after the clears, so a missing file leaves every list empty and is only logged.
            FileInputStream fIn = FileManager.getInstance(context.getApplicationContext()).openFile(context.getApplicationContext(), "schedule.xml");

            // Parse it!
            Document doc = b.parse(new InputSource(fIn));
            Element e = doc.getDocumentElement();

            // Get the schedule out of XML and in to java objects
            NodeList nList = e.getChildNodes();
            for (int i = 0; i < nList.getLength(); i++) {

                Node node = nList.item(i);
                if (!(node instanceof Element)) continue;

                ScheduleItem s;
                Element ns = (Element) node;
                String type = ns.getTagName();
                // Parse our different types seperately
                switch (type) {
                    case "default":
                    case "layout":
                    s = parseScheduleItem(ns, type);
                    scheduleItems.add(s);
                    break;

                    // Other types require elseware for themself.
                    case "dataConnectors":
                    loadDataConnectors(ns.getChildNodes());
                    break;

                    case "actions":
                    loadActions(ns.getChildNodes());
                    break;

                    case "command":
                    TimedEntry command = new TimedEntry();
                    command.enabled = false;
                    ArrayList<CriteriaRule> entries = new ArrayList<>();

                    // Get the command code and date
                    command.label = ns.getAttribute("code");
                    command.timestamp = dateFormatter.parseLocalDateTime(ns.getAttribute("date"));
                    // The key is the code followed by the printed timestamp. enabled is true when
                    // that pair is already in commandsRun, which outlives each reload because it
                    // is static.
                    command.enabled = commandsRun.contains(command.label + command.timestamp);

                    // Look for any criteria
                    NodeList nList2 = ns.getChildNodes();

                    for (int ic = 0; ic < nList2.getLength(); ic++) {
                        Node node1 = nList2.item(ic);

                        if (node1 instanceof Element) {
                            if (node1.getNodeName().equals("criteria")) {
                                CriteriaRule rule = CriteriaRule.parse((Element) node1);
                                entries.add(rule);
                            }
                        }
                    }

                    // A command whose criteria are not all active is left out of commands for this
                    // load.
                    if (!CriteriaManager.getInstance().isAllActive(entries)) {
                        Log2.tag("XFA:ScheduleManager").debug("loadFromFile: command not active due to criteria");
                        break;
                    }

                    // Add to the list
                    commands.add(command);
                    break;
                    case "overlays":
                    NodeList oList = ns.getChildNodes();

                    // Handle multiple overlay elements.
                    for (int j = 0; j < oList.getLength(); j++) {
                        Node overlay = oList.item(j);

                        if (overlay instanceof Element) {
                            Element xOverlay = (Element) overlay;
                            // Every child is parsed with type "overlays", whatever its own tag
                            // name, so all of them get useCache and a date range.
                            s = parseScheduleItem(xOverlay, type);
                            scheduleItems.add(s);
                        }
                    }
                    break;

                    case "dependants":
                    try {
                        globalDependants.clear();
                        NodeList globalChild = ns.getChildNodes();
                        for (int j = 0; j < globalChild.getLength(); j++) {
                            Node filenode = globalChild.item(j);
                            if (filenode instanceof Element) {
                                globalDependants.add(filenode.getTextContent());
                            }
                        }
                    } catch (Exception e1) {
                        ErrorReporter2.dispatchLog(
                            new LogWriter(context.getApplicationContext(), 1,
                                          "ScheduleManager - loadFromFile",
                                          "Unable to parse global dependants. Ex = " + e1.getMessage()), true
                        );
                    }
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            ErrorReporter2.dispatchLog(new LogWriter(context.getApplicationContext(), 2, "XFA:ScheduleManager", "The Schedule has not been downloaded yet."), true);
        } catch (SAXParseException e) {
            ErrorReporter2.dispatchLog(new LogWriter(context.getApplicationContext(), 1,"XFA:ScheduleManager","The Schedule has been downloaded, but it is invalid. E = " + e.getMessage()), true);
            // Only XML syntax errors reach the caller. A missing file and any other failure are
            // just logged.
            throw new InvalidScheduleException();
        } catch (Exception e) {
            ErrorReporter2.dispatchLog(new LogWriter(context.getApplicationContext(), "XFA:ScheduleManager", e.getMessage()), true);
        }
    }

    /**
     * Adds layouts or overlays from a layout queue as timed schedule items.
     *
     * @param layouts the queue to add
     **/
    public void addLayouts(ArrayList<LayoutAction> layouts) {
        for (LayoutAction ls : layouts) {
            if (ls.expired) continue;

            ScheduleItem si = new ScheduleItem();
            si.layoutName = "layout";
            si.layoutId = ls.layoutId;
            si.fileName = si.layoutId + ".xlf";
            // Starts one second before creation. The date check uses a strict isAfter, so a queued
            // overlay is active even in its creation second.
            si.fromDate = ls.createdDate.minusSeconds(1);
            si.toDate = ls.createdDate.plusYears(1);
            // Used to establish default priority.
            si.startOffset = 0;
            // hasTimeout lets non-overlay entries skip the date check in resolveActiveSchedules,
            // and keeps them out of the interrupt and normal bands.
            si.hasTimeout = true;
            si.priority = -1;
            si.geoKey = ls.geoKey;
            si.useCache = ls.isOverlay;
            scheduleItems.add(si);
        }
    }

    /**
     * Parses action elements from a schedule.xml {@code <actions>} block,
     * filtering by criteria, time range, geolocation, and priority.
     * Valid actions are added to {@link #actions}.
     *
     * @param actions NodeList from an {@code <actions>} element
     */
    public void loadActions(NodeList actions) {
        // Evaluate actions.
        LocalDateTime now = new LocalDateTime();
        // Starting at 0 means an action with a negative priority is never added. Equal priorities
        // add up in the list.
        int maxPriority = 0;

        for (int i = 0; i < actions.getLength(); i++) {
            Node node = actions.item(i);

            if (!(node instanceof Element)) continue;

            try {
                Element n = (Element) node;
                ArrayList<CriteriaRule> entries = new ArrayList<>();
                NodeList nList = n.getChildNodes();

                for (int ic = 0; ic < nList.getLength(); ic++) {
                    Node node1 = nList.item(ic);

                    if (node1 instanceof Element) {
                        if (node1.getNodeName().equals("criteria")) {
                            CriteriaRule entry = CriteriaRule.parse((Element) node1);
                            entries.add(entry);
                        }
                    }
                }

                // Check criteria.
                if (!CriteriaManager.getInstance().isAllActive(entries)) {
                    Log2.tag("XFA:ScheduleManager").debug(
                        "parseAndSetActions: action not active due to criteria"
                    );

                    continue;
                }

            // Check valid date-time.
            LocalDateTime fromDT = dateFormatter.parseLocalDateTime(
                n.getAttribute("fromdt")
            );

            LocalDateTime toDT = dateFormatter.parseLocalDateTime(
                n.getAttribute("todt")
            );

            int actionPriority = Integer.parseInt(
                n.getAttribute("priority")
            );

            // Both bounds are exclusive: now must be strictly after fromdt and strictly before
            // todt.
            if (!now.isAfter(fromDT) || !now.isBefore(toDT)) continue;

            // We might need to obey geolocation.
            if (n.hasAttribute("isGeoAware") && n.hasAttribute("geoLocation")) {
               boolean geoAware = Integer.parseInt(
                    n.getAttribute("isGeoAware")
               ) == 1;
               String geoJson = n.getAttribute("geoLocation");

               // Skip if requires loc and we cant match it right now.
               if (geoAware) {
                    // A geo-aware entry is skipped while no location fix exists or when its
                    // GeoJSON is empty.
                    if (!GeoManager.hasLocation || Strings.isNullOrEmpty(geoJson)) continue;

                    Location loc = GeoManager.lastLocation;

                    if(!GeofenceChecker.isPointInside(
                        new Point(loc.getLatitude(), loc.getLongitude(), loc.getAltitude()),
                        geoJson
                    )) continue;
                }
            }

                // Override any existing actions given index superiority.
                if (actionPriority > maxPriority) {
                    // A higher priority replaces every action collected so far.
                    this.actions.clear();
                    maxPriority = actionPriority;
                }

                if (actionPriority == maxPriority) {
                    this.actions.add(
                        EventSource.createFromSchedule(n)
                    );
                }
            } catch (Exception e) {
                Log2.tag("XFA:ScheduleManager").debug(
                        "parseAndSetActions: failed to create action from node, e = %s",
                        e.getMessage()
                );
            }
        }
    }

    /**
     * Parses dataConnectors from a schedule.xml {@code <dataConnectors>} block,
     * validating criteria, the JS file, time range, and location before adding
     * them to {@link #dataConnectors}.
     *
     * @param connectors NodeList from a {@code <dataConnectors>} element
     */
    public void loadDataConnectors(NodeList connectors) {
        // Evaluate data connectors.
        LocalDateTime now = new LocalDateTime();
        int maxPriority = 0;

        for (int i = 0; i < connectors.getLength(); i++) {
            Node node = connectors.item(i);

            if (!(node instanceof Element)) continue;

            try {
                Element n = (Element) node;
                ArrayList<CriteriaRule> entries = new ArrayList<>();
                NodeList nList = n.getChildNodes();

                for (int ic = 0; ic < nList.getLength(); ic++) {
                    Node node1 = nList.item(ic);

                    if (node1 instanceof Element) {
                        if (node1.getNodeName().equals("criteria")) {
                            CriteriaRule entry = CriteriaRule.parse((Element) node1);
                            entries.add(entry);
                        }
                    }
                }

                // Check criteria.
                if (!CriteriaManager.getInstance().isAllActive(entries)) {
                    Log2.tag("XFA:ScheduleManager").debug(
                        "parseAndSetDataConnectors: action not active due to criteria"
                    );

                    continue;
                }

                // Ensure JS is valid.
                String js = n.getAttribute("js");

                FileManager fm = FileManager.getInstance(context.getApplicationContext());
                // Criteria are checked before the script file. A connector whose js file is not
                // valid is skipped without its dates being parsed.
                if (!fm.isFileValid(context.getApplicationContext(), js)) {
                    Log2.tag("XFA:ScheduleManager").debug(
                        "parseAndSetDataConnectors: %s is not valid", js
                    );

                    continue;
                }

            // Check valid date-time.
            LocalDateTime fromDT = dateFormatter.parseLocalDateTime(
                n.getAttribute("fromdt")
            );

            LocalDateTime toDT = dateFormatter.parseLocalDateTime(
                n.getAttribute("todt")
            );

            int priority = Integer.parseInt(
                n.getAttribute("priority")
            );

            if (!now.isAfter(fromDT) || !now.isBefore(toDT)) continue;

            // We might need to obey geolocation.
            if (n.hasAttribute("isGeoAware") && n.hasAttribute("geoLocation")) {
               boolean geoAware = Integer.parseInt(
                    n.getAttribute("isGeoAware")
               ) == 1;
               String geoJson = n.getAttribute("geoLocation");

               // Skip if requires loc and we cant match it right now.
               if (geoAware) {
                    if (!GeoManager.hasLocation || Strings.isNullOrEmpty(geoJson)) continue;

                    Location loc = GeoManager.lastLocation;

                    if(!GeofenceChecker.isPointInside(
                        new Point(loc.getLatitude(), loc.getLongitude(), loc.getAltitude()),
                        geoJson
                    )) continue;
                }
            }

                // Override any existing actions given index superiority.
                if (priority > maxPriority) {
                    this.dataConnectors.clear();
                    maxPriority = priority;
                }

                if (priority == maxPriority) {
                    this.dataConnectors.add(
                        DataConnector.fromScheduleElement(n)
                    );
                }
            } catch (Exception e) {
                Log2.tag("XFA:ScheduleManager").debug(
                        "parseAndSetDataConnectors: failed to create dataConnector from node, e = %s",
                        e.getMessage()
                );
            }
        }
    }

    /**
     * Evaluates every parsed {@link ScheduleItem} against its date range, criteria, hourly
     * play-count cap, geofence and file validity, and returns only the items that are currently valid.
     *
     * Default items and timed non-overlay items skip the date check. Tells the CriteriaManager
     * whether any schedule uses weather criteria.
     *
     * @return list of active, valid {@link ScheduleItem}s for this playback cycle
     */
    public ArrayList<ScheduleItem> resolveActiveSchedules() {
        LocalDateTime now = new LocalDateTime();
        ArrayList<ScheduleItem> active = new ArrayList<>();
        // Determine active criteria nodes
        boolean hasWeatherCriteria = false;

        for (ScheduleItem s : scheduleItems) {
            s.isDefault = false;

            // Defaults and timed non-overlay items skip the date range. Every other item needs now
            // strictly inside it.
            if (s.alwaysOn || (s.hasTimeout && !s.useCache)) {
                // ..
            } else if (!now.isAfter(s.fromDate) || !now.isBefore(s.toDate)) {
                continue;
            }

            for (CriteriaRule rule : s.mediaItems) {
                // This scan runs before the criteria check, so a schedule whose criteria currently
                // fail still sets the weather flag.
                if (rule.type.equalsIgnoreCase("weather")) {
                    hasWeatherCriteria = true;
                    break;
                }
            }

            if (!CriteriaManager.getInstance().isAllActive(s.mediaItems)) {
                Log2.tag("XFA:ScheduleManager").debug("resolveActiveAndValid: schedule not active due to criteria");
                continue;
            }

            // Example: a cap of 4 with 4 plays counted under this scheduleid removes the item
            // until the count drops.
            if (s.index > 0 && playCounts.getCount(s.priority) >= s.index) {
                Log2.tag("XFA:ScheduleManager").verbose("resolveActiveAndValid: hourly play count met");
                continue;
            }

            try {
                if (!s.isWithinGeofence()) continue;
            } catch (JSONException e) {
                Log2.tag("XFA:ScheduleManager").debug("resolveActiveAndValid: Invalid GeoJSON. e = %s", e.getMessage());
                continue;
            }

            // Set before the file checks, so an item whose files are not valid still ends with
            // enabledFlag true. Nothing in this method sets it back to false.
            s.enabledFlag = true;

            // With expireModifiedLayouts off, the layout now playing bypasses the layout and
            // dependent file checks.
            if (!XmdsConfig.expireModifiedLayouts && s.layoutId == currentLayoutId) {
                Log2.tag("XFA:ScheduleManager").debug("isValid: scheduleId %s, skipping validity check on current layout: %s", s.priority, currentLayoutId);
            } else {
                FileManager fm = FileManager.getInstance(context.getApplicationContext());
                if (!fm.isFileValid(context.getApplicationContext(), s.fileName)) {
                    Log2.tag("XFA:ScheduleManager").debug("isValid: scheduleId %s, %s is not valid", s.priority, s.fileName);
                    continue;
                }
                if (s.fileList != null) {
                    boolean hasChildIssue = false;

                    for (String f : s.fileList) {
                        if (!fm.isFileValid(context.getApplicationContext(), f)) {
                            Log2.tag("XFA:ScheduleManager").debug("isValid: scheduleId %s, dependent %s is not valid", s.priority, f);
                            hasChildIssue = true;
                            break;
                        }
                    }
                    if (hasChildIssue) continue;
                }
            }

            // isDefault ends true only for items that pass every check in this call, because the
            // loop resets it first.
            s.isDefault = true;
            active.add(s);
        }

        CriteriaManager cm = CriteriaManager.getInstance();
        // Reflects every scheduled item, active or not.
        cm.locked = hasWeatherCriteria;

        return active;
    }

    /**
     * Lets the AdspaceExchangeManager refresh its ads if needed and, when its share of voice
     * is greater than zero, wraps it in a synthetic {@link ScheduleItem}.
     *
     * @return a synthetic {@link ScheduleItem} representing the AXE spot, or {@code null} if
     *         the share of voice is zero
     */
    public ScheduleItem resolveAdspaceSpot() {
        ScheduleItem exchangeSchedule = null;
        AdspaceExchangeManager axe = adspaceExchange;

        // Determine if we should refetch offers.
        if (
            axe.lastRefresh.isBefore(new LocalDateTime().minusHours(1))
            && !axe.fetchedAds.isEmpty()
        ){
            Log2.tag("AdspaceExchangeManager").error("configure: clearing ads as last fill date is too old");
            // Offers last filled more than an hour ago are dropped, so the check below asks for a
            // refresh.
            axe.fetchedAds.clear();
        }

        // Configure the AdSpaceExchangeManager.
        if (axe.fetchedAds.isEmpty() || axe.sov <= 0) {
            // A refresh is requested at most once per three minutes, and only while there are no
            // offers or no share of voice.
            if (axe.lastRefresh.isBefore(new LocalDateTime().minusMinutes(3))) axe.refresh(true);
        } else {
            Log2.tag("AdspaceExchangeManager").verbose("configure: we do not need to configure this time around");
        }

        if (axe.sov > 0) {
            int sovToPlay = axe.sov;
            Log2.tag("AdspaceExchangeManager").verbose("resolveSpot: shareOfVoice: %s", sovToPlay);

            if (sovToPlay > 0) {
                exchangeSchedule = new ScheduleItem();
                exchangeSchedule.hidden = true;
                exchangeSchedule.layoutName = "layout";
                exchangeSchedule.layoutId = -1;
                exchangeSchedule.priority = -1;
                exchangeSchedule.fileName = "axe";
                exchangeSchedule.hasTimeout = false;
                exchangeSchedule.useCache = false;
                exchangeSchedule.startOffset = 0;
                exchangeSchedule.alwaysOn = false;
                exchangeSchedule.enabledFlag = true;
                exchangeSchedule.timeout = axe.adDuration;
                exchangeSchedule.sequence = sovToPlay;
                // Valid from midnight today for one year. This item never passes through
                // resolveActiveSchedules, so the "axe" file name is never checked there.
                exchangeSchedule.fromDate = new LocalDateTime().withTime(0, 0, 0, 0);
                exchangeSchedule.toDate = new LocalDateTime().withTime(0, 0, 0, 0).plusYears(1);
                exchangeSchedule.requiresLocation = false;
                exchangeSchedule.geofence = null;
                exchangeSchedule.isDefault = true;
            }
        }

        if (exchangeSchedule != null) {
            Log2.tag("XFA:ScheduleManager")
                .verbose(
                    "Resolved adspace exchange schedule item - sov: %s, duration: %s",
                    exchangeSchedule.sequence, exchangeSchedule.timeout
                );
        }

        return exchangeSchedule;
    }

    /**
     * Builds the ordered playback cycle covering one hour (3600 seconds).
     *
     * Interrupt items (those with share-of-voice quotas, including the AXE spot) are played
     * round-robin until each has used its share, then evenly interleaved with the normal cycle.
     * If there are no interrupts the normal cycle is returned as-is without mixing.
     *
     * @param fullSchedule     the active items used to build the cycle
     * @param exchangeSchedule the AXE spot to inject as an interrupt candidate, or {@code null}
     * @return the complete ordered playback queue for this cycle
     */
    public ArrayList<ScheduleItem> resolveNormalAndInterrupts(
        ArrayList<ScheduleItem> fullSchedule,
        ScheduleItem exchangeSchedule
    ){
        // Configure two lists.
        ArrayList<ScheduleItem> mediaInterrupts = new ArrayList<>();
        ArrayList<ScheduleItem> schedCycle = new ArrayList<>();
        int interruptOffset = 0;

        // Determine interrupt list.
        for (ScheduleItem s : fullSchedule) {
            // Interrupts are non-overlay, non-default, non-timed items for which isScheduled() is
            // true. Only the highest startOffset band is kept.
            if (
                s.useCache
                || s.alwaysOn
                || s.hasTimeout
                || !s.isScheduled()
            ) continue;
            if (s.startOffset > interruptOffset) {
                mediaInterrupts.clear();
                interruptOffset = s.startOffset;
            }
            if (s.startOffset == interruptOffset) {
                s.tag = mediaInterrupts.size() + 1;
                mediaInterrupts.add(s);
            }
        }

        // Determine schedule list.
        boolean leader = XmdsConfig.isSyncLeader();
        int offset = 0;

        for (ScheduleItem s : fullSchedule) {
            // Sync-event items join the normal cycle only on the sync leader.
            if (
                s.useCache
                || s.alwaysOn
                || s.isScheduled()
                || s.hasTimeout
                || (s.dirty && !leader)
            ) continue;

            if (s.startOffset > offset) {
                schedCycle.clear();
                offset = s.startOffset;
            }
            if (s.startOffset == offset) {
                s.tag = schedCycle.size() + 1;
                schedCycle.add(s);
            }
        }

        // Prepare the interrupt list, if needed:
        if (exchangeSchedule != null) {
            int totalSovUtilised = 0;
            for (ScheduleItem s : mediaInterrupts) totalSovUtilised += s.sequence;

            Log2.tag("XFA:ScheduleManager").verbose(
                "resolveNormalAndInterrupts: reducing AXE SOV by total interrupt SOV: %s",
                totalSovUtilised
            );

            // The AXE spot only gets the share of voice the scheduled interrupts leave over.
            // Example: sov 600, with interrupts holding 200 and 100, leaves 300 for the spot; 300
            // or more used leaves it out. This changes the passed object, so calling again with
            // the same item subtracts a second time.
            exchangeSchedule.sequence -= totalSovUtilised;

            // Don't interrupt if zero.
            if (exchangeSchedule.sequence > 0) mediaInterrupts.add(exchangeSchedule);
        }

        // If there are no mediaInterrupts then no mixing needs to take place.
        if (mediaInterrupts.size() <= 0) return schedCycle;
        // If there isnt any schedule, then we should create one.
        if (schedCycle.size() <= 0) {
            schedCycle = new ArrayList<>();

            // Attempt to rehydrate auxiliary default.
            for (ScheduleItem s : fullSchedule) {
                // Only the first default item found is used.
                if (s.alwaysOn) {
                    schedCycle.add(s);
                    break;
                }
            }

            // Otherwise create a NoSched
            if (schedCycle.size() <= 0) {
                // With neither normal items nor a default, a splash item stands in so the mix has
                // something to alternate with.
                schedCycle.add(
                    ScheduleItem.forSplash()
                );
            }
        }

        ArrayList<ScheduleItem> dest = new ArrayList<>();
        ArrayList<ScheduleItem> interruptCycle = new ArrayList<>();
        ArrayList<ScheduleItem> normalCycle = new ArrayList<>();

        // Build interrupt cycle, round-robin until every interrupt has used its share of voice.
        int cycleDur = 0;
        int cycleTime = 3600; // 1-hour.
        boolean complete = false;
        int ir = 0;

        // Round-robin over the interrupts. Completion is checked only when the index wraps past
        // the end, so every pass visits all interrupts. Even the pass that finds everything
        // complete runs the body once more for index 0, which adds nothing because its quota is
        // used. An interrupt is added only while retries is below sequence. If getTimeout returns
        // zero for an interrupt that still has quota, retries never grows and this loop never
        // ends. Example: A has sequence 120 and a 60 s timeout, B has 60 and 30 s. The result is
        // interruptCycle = A, B, A, B and cycleDur = 180.
        while (!complete) {
            if (ir >= mediaInterrupts.size()) {
                ir = 0;
                complete = true;
                for (ScheduleItem _s : mediaInterrupts) {
                    if (_s.retries < _s.sequence) {
                        complete = false;
                        break;
                    }
                }
            }

            ScheduleItem iSched = mediaInterrupts.get(ir);
            if (iSched.retries < iSched.sequence) {
                int timeoutIntr = iSched.getTimeout(context.getApplicationContext());
                // retries counts seconds already granted against the sequence quota. It is only
                // ever added to, never reset here, so the totals carry over into later calls that
                // get the same item objects.
                iSched.retries += timeoutIntr;
                cycleDur += timeoutIntr;
                interruptCycle.add(iSched);
            }
            ir++;
        }

        // Interrupts fill the whole hour.
        if(cycleDur >= cycleTime) return mediaInterrupts;

        // Build normal cycle to cover remainder up to cycleTime.
        cycleDur = cycleTime - cycleDur;
        int idx = 0;

        while (cycleDur > 0) {
            if (idx >= schedCycle.size()) idx = 0;
            ScheduleItem s = schedCycle.get(idx);
            // Fills the hour left after the interrupts, cycling through schedCycle. Example: 180 s
            // of interrupts leaves 3420 s, which is 57 items of 60 s. The loop ends only when
            // getTimeout gives a positive value for some item, and it always adds at least one
            // item, so normalCycle is never empty below.
            cycleDur -= s.getTimeout(context.getApplicationContext());
            normalCycle.add(s);
            idx++;
        }

        // Calculate ratios.
        int total = Math.max(interruptCycle.size(), normalCycle.size());
        // Spacing of the mix. total is the longer of the two lists. A normal item goes in every
        // schedRatio steps and an interrupt every interruptRatio steps. Example: 57 normal items
        // and 4 interrupts give total 57, schedRatio 1 and interruptRatio 14. Interrupts land at
        // steps 0, 14, 28 and 42. Step 56 finds none left and adds nothing. If interruptCycle is
        // empty, the double division gives infinity, the int cast makes it Integer.MAX_VALUE, and
        // only step 0 tries an interrupt.
        int schedRatio = (int) Math.ceil(total * 1.0 / normalCycle.size());
        int interruptRatio = (int) Math.floor(total * 1.0 / interruptCycle.size());
        int currentIdx = 0;
        int currentInterruptId = 0;
        int duration = 0;

        // Mix 'em in.
        for (int i = 0; i < total; i++) {
            if (i % schedRatio == 0) {
                if (currentIdx >= normalCycle.size()) currentIdx = 0;
                dest.add(normalCycle.get(currentIdx));
                // Duration here reads the timeout field and counts 60 seconds when it is zero or
                // negative. It does not use getTimeout, which sized the two cycles above, so the
                // top-up below can run on past or stop short of what those cycles planned.
                duration += normalCycle.get(currentIdx).timeout > 0
                    ? normalCycle.get(currentIdx).timeout : 60;
                currentIdx++;
            }

            if (i % interruptRatio == 0) {
                if (currentInterruptId < interruptCycle.size()) {
                    dest.add(interruptCycle.get(currentInterruptId));
                    duration += interruptCycle.get(currentInterruptId).timeout > 0
                        ? interruptCycle.get(currentInterruptId).timeout : 60;
                    currentInterruptId++;
                }
            }
        }

        // Top up with normal items until the hour is filled.
        while (duration < 3600) {
            // Keeps cycling the normal items, continuing from where the mix stopped, until the
            // counted duration reaches 3600 seconds.
            if (currentIdx >= normalCycle.size()) currentIdx = 0;
            dest.add(normalCycle.get(currentIdx));
            duration += normalCycle.get(currentIdx).timeout > 0
                ? normalCycle.get(currentIdx).timeout : 60;
            currentIdx++;
        }

        return dest;
    }
}
