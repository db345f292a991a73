/*
 * Prepares HTML content for a web view according to type, ending each path by either writing a
 * generated page and setting ready, or by calling refreshCache. Embedded and text content fill the
 * placeholders of the read template when the Xmds version is below 4; flash content builds its own
 * page. Each generated page is written with saveTempFile under a layoutId_regionId_mediaId name,
 * and the uri option is pointed at that file. The web page variant substitutes [[tag]] tokens from
 * configured tags and extracts credentials from the URL. It wraps the page in an offset, zoomed
 * iframe when lockdown is needed on older versions. destroy clears the file name before the base
 * class cleanup.
 */
package player.video;

import app.scheduling.FileManager;
import app.stat.LogWriter;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.ErrorReporter2;
import uk.org.galrivio.xmds.LicenceState;
import uk.org.galrivio.xmds.NameValuePair;
import uk.org.galrivio.xmds.XmdsConfig;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML based media. The type selects the variant:
 * 0 = embedded HTML, 1 = flash kiosk, 2 = text, any other = web page.
 */
public final class WebPageMedia extends TimedPlayer {
    /**
     * Set only by paths that generate a page; cache paths leave it as it was, and destroy resets
     * it to null.
     */
    public String htmlFileName;
    /**
     * Any value other than 0, 1 and 2 is the web page variant in both initialize and destroy.
     */
    public final int type;

    public WebPageMedia(int type) {
        this.type = type;
    }

    @Override
    public final boolean isPlayable() {
        return isReady() && super.isPlayable();
    }

    @Override
    public final void initialize() {
        switch (type) {
            case 0: {
                super.initialize();

                mWebViewTransparent = options.getInt(1, "transparency") == 1;
                cacheEnabled = XmdsConfig.webCacheEnabled;

                // From version 4 the content comes through the cache rather than being assembled
                // here, and this branch does not call setReady itself.
                if (LicenceState.getXmdsVersion(player.getApplicationContext(), false) >= 4) {
                    refreshCache(5);
                } else {
                    // Legacy Xmds v3 Cache
                    String html = "<html></html>";

                    // If the template cannot be read, the bare "<html></html>" fallback has no
                    // placeholders, so the replacements below change nothing and an empty page is
                    // saved.
                    try {
                        html = readTemplate();
                    } catch (IOException ignored) {

                    }

                    // Example: layout 12, region 3 and media 7 give the file name 12_3_7.html.
                    String base = widgetData.layout.layoutId + "_" + widgetData.regionId + "_";
                    htmlFileName = base + mediaId + ".html";

                    // JavaScript
                    html = html.replace("[[JavaScript]]", buildScriptTags());

                    // Content
                    html = html.replace("[[HeadContent]]", options.get("embedScript", ""))
                            .replace("[[BodyContent]]", options.get("embedHtml", ""));

                    // Substitute width/height
                    html = html.replace("[[Width]]", "" + widthPx)
                            .replace("[[Height]]", "" + heightPx)
                            .replace("[[ViewPortWidth]]", "" + widthPx);

                    // Write the file back out again
                    saveTempFile(htmlFileName, html);

                    // Repoint our link at the html file
                    options.put("uri", "file://" + FileManager.getStorageRoot(player) + File.separator + htmlFileName);

                    // Set ready.
                    setReady(true);
                }
                return;
            }
            case 1: {
                super.initialize();

                // Flash pages are opaque whatever the transparency option says.
                mWebViewTransparent = false;

                htmlFileName = widgetData.layout.layoutId + "_" + widgetData.regionId + "_" + mediaId + ".html";

                String rootDir = FileManager.getStorageRoot(player);

                // The incoming uri option is treated as a file name under the storage root; it is
                // read here before the option is overwritten below.
                String uri = "file://" + rootDir + File.separator + options.get("uri");

                StringBuilder html = new StringBuilder();
                // The page holds an object and an embed that both point at the same file uri and
                // are sized to the region in pixels.
                html.append("<html>")
                        .append("<head><meta name=\"viewport\" content=\"width=")
                        .append(widthPx)
                        .append(", user-scalable=no, initial-scale=1.0\" /></head>");

                // Start Body tag.
                html.append("\t")
                        .append("<body style='margin:0; border:0; background-color: ")
                        .append(options.get("background-color", "#000"))
                        .append("'>");

                // Start Object.
                html.append("<object width='")
                        .append(widthPx)
                        .append("' height='")
                        .append(heightPx)
                        .append("'>");
                html.append("\t")
                        .append("<param name='movie' value='")
                        .append(uri)
                        .append("' />");
                html.append("\t")
                        .append("<param name='WMODE' value='transparent' />");

                html.append("\t")
                        .append("<embed src='")
                        .append(uri)
                        .append("' wmode='transparent' width='")
                        .append(widthPx)
                        .append("' height='")
                        .append(heightPx)
                        .append("' type='application/x-shockwave-flash' pluginspage='http://www.macromedia.com/go/getflashplayer' />");

                html.append("<");
                html.append("/object");
                html.append(">");

                html.append("<");
                html.append("/body");
                html.append(">");

                html.append("<");
                html.append("/html");
                html.append(">");

                // Write the file
                saveTempFile(htmlFileName, html.toString());

                // Repoint our link at the html file
                options.put("uri", "file://" + FileManager.getStorageRoot(player) + File.separator + htmlFileName);

                // Set ready.
                setReady(true);
                return;
            }
            case 2: {
                super.initialize();

                // xmds version
                boolean useLegacyXmds = options.get("xmds", "0").equals("1");
                int xmdsVersion = LicenceState.getXmdsVersion(player.getApplicationContext(), false);

                // Replace our content into the html file and set our data uri to point to that
                if (!useLegacyXmds && xmdsVersion < 4) {
                    String html = "<html></html>";

                    try {
                        html = readTemplate();
                    } catch (IOException ignored) {

                    }

                    String base = widgetData.layout.layoutId + "_" + widgetData.regionId + "_";
                    htmlFileName = base + mediaId + ".html";

                    // JavaScript
                    html = html.replace("[[JavaScript]]", buildScriptTags());

                    // Direction etc
                    boolean fitText = options.get("fitText", "0").equals("1");
                    // scaleFactor has no default here, and any exception from parsing it
                    // propagates out of initialize because nothing in this branch catches it.
                    double scaleFactor = Double.parseDouble(options.get("scaleFactor"));

                    StringBuilder headContent = new StringBuilder();
                    // In the generated init function, numeric settings are written unquoted, so
                    // originalWidth, originalHeight and scrollSpeed go in as raw option text.
                    // durationIsPerItem "0" becomes true and any other value false, and scaleText
                    // is always the opposite of fitText.
                    headContent.append("<script type='text/javascript'>")
                            .append("   function init() {")
                            .append("        $('#innerContent').xiboRender({")
                            .append("            type: 'text',")
                            .append("           direction: '")
                            .append(options.get("direction", "none"))
                            .append("',")
                            .append("           duration: ")
                            .append(duration)
                            .append(",")
                            .append("           durationIsPerItem: ")
                            .append(options.get("durationIsPerItem", "0").equals("0") ? "true" : "false")
                            .append(",")
                            .append("           numItems: 0,")
                            .append("           width: ")
                            .append(widthPx)
                            .append(",")
                            .append("           height: ")
                            .append(heightPx)
                            .append(",")
                            .append("           originalWidth: ")
                            .append(options.get("originalWidth"))
                            .append(",")
                            .append("           originalHeight: ")
                            .append(options.get("originalHeight"))
                            .append(",")
                            .append("           scrollSpeed: ")
                            .append(options.get("scrollSpeed", "1"))
                            .append(",")
                            .append("           fitText: ")
                            .append(!fitText ? "false" : "true")
                            .append(",")
                            .append("           scaleText: ")
                            .append(!fitText ? "true" : "false")
                            .append(",")
                            .append("           scaleFactor: ")
                            .append(scaleFactor)
                            .append("       });")
                            .append("   } ")
                            .append("</script>");

                    html = html.replace("[[HeadContent]]", headContent.toString());

                    // Add the body content
                    html = html.replace("[[BodyContent]]", options.get("text"));

                    html = html.replace("[[Width]]", "" + widthPx)
                            .replace("[[Height]]", "" + heightPx)
                            .replace("[[ViewPortWidth]]", "" + widthPx);

                    saveTempFile(htmlFileName, html);

                    // Repoint and reset ready
                    options.put("uri", "file://" + FileManager.getStorageRoot(player) + File.separator + htmlFileName);

                    // Set ready.
                    setReady(true);
                } else {
                    // In cache
                    refreshCache(120);
                }

                // Pre-navigate, and force visible when no effect is applied
                if (xmdsVersion >= 7) {
                    // From version 7 only pre-navigation is set. Below that, an item with no
                    // effect (missing or "none" in any case) is also forced visible off screen,
                    // and an item with an effect gets neither flag.
                    options.put("isPreNavigate", "1");
                } else if (options.get("effect", "none").equalsIgnoreCase("none")) {
                    options.put("isPreNavigate", "1");
                    options.put("isForceVisibleOffScreen", "1");
                }
                return;
            }
            default: {
                super.initialize();
                try {
                    // Decode the URI
                    String uri = URLDecoder.decode(options.get("uri"), "UTF-8");

                    // Substitution runs only when the decoded uri contains "[["; each token is
                    // replaced by the value of the first configured tag with the same name.
                    if (uri.contains("[[")) {

                        Log2.tag("XFA:WebPage").verbose("initialize: webpage contains potential tag substitutions");

                        // The reluctant (.*?) matches each pair of brackets on its own, so
                        // "x[[a]]y[[b]]" gives tokens a and b rather than one token spanning both.
                        Pattern pattern = Pattern.compile("\\[\\[(.*?)\\]\\]", 0);
                        Matcher regex = pattern.matcher(uri);

                        // The matcher scans the original string while uri is rebuilt, so
                        // replacements never change which tokens are found.
                        while (regex.find()) {
                            try {
                                String token = regex.group(1);

                                boolean tagMatched = false;

                                for (NameValuePair tag : (ArrayList<NameValuePair>) XmdsConfig.tags) {
                                    if (tag.name.equals(token)) {
                                        // Every occurrence of the token is replaced at once; if
                                        // the same token is found again later, that replace finds
                                        // nothing left to change.
                                        uri = uri.replace("[[" + tag.name + "]]", tag.value);
                                        tagMatched = true;
                                        break;
                                    }
                                }

                                // An unknown token stays in the uri as written; the exception only
                                // routes it to the debug log.
                                if (!tagMatched)
                                    throw new NoSuchElementException("Tag not found");
                            } catch (Exception e) {
                                Log2.tag("XFA:WebPage").debug("initialise: tag not matched in URL, ignoring");
                            }
                        }
                    }

                    // The substituted uri is stored before parsing, so it is kept even if building
                    // the URI below fails.
                    options.put("uri", uri);

                    // Extract the username and password and append it to opts
                    URI location = new URI(uri);

                    // getUserInfo returns the decoded part before the host, such as user:secret,
                    // or null when there is none.
                    String userInfo = location.getUserInfo();
                    if (userInfo != null) {
                        // With no colon, or with an empty password ("user:"), split gives a single
                        // element, and the password is then stored as empty.
                        String[] userInfoSplit = userInfo.split(":");
                        options.put("username", userInfoSplit[0]);
                        options.put("password", userInfoSplit.length > 1 ? userInfoSplit[1] : "");
                    }
                }
                catch (Exception e) {
                    // A decoding or URI syntax failure is reported and initialize returns before
                    // any setReady, leaving the item not ready.
                    ErrorReporter2.dispatchLog(new LogWriter(player.getApplicationContext(), 1, "WebPage", "Initialize error due to bad encoding of URI for MediaId " + mediaId), true);
                    return;
                }

                mWebViewTransparent = options.getInt(1, "transparency") == 1;

                // Configure cache
                cacheEnabled = XmdsConfig.webCacheEnabled;

                // Determine whether we need lockdown
                int modeId = Integer.parseInt(options.get("modeid", "1"));
                int offsetLeft = Integer.parseInt(options.get("offsetLeft", "0"));
                int offsetTop = Integer.parseInt(options.get("offsetTop", "0"));
                double scaling = Double.parseDouble(options.get("scaling", "100"));

                boolean useLegacyXmds = options.get("xmds", "0").equals("1");

                // Mode 1 with zero offsets and 100 percent scaling needs no wrapper page, so the
                // uri option keeps the web address.
                if (modeId == 1 && offsetLeft == 0 && offsetTop == 0 && scaling == 100) {
                    // No lockdown needed, treat as static
                    setReady(true);
                } else if (!useLegacyXmds && LicenceState.getXmdsVersion(player.getApplicationContext(), false) < 4) {
                    // Create HTML for our iFrame and set our URI to point to that page.
                    offsetLeft = Integer.parseInt(options.get("offsetLeft", "0"));
                    offsetTop = Integer.parseInt(options.get("offsetTop", "0"));
                    scaling = Double.parseDouble(options.get("scaling", "100"));

                    String base = widgetData.layout.layoutId + "_" + widgetData.regionId + "_";
                    htmlFileName = base + mediaId + ".html";

                    // We base the iframe size on our widgets size / scaling factor
                    double iFrameWidth = widthPx;
                    double iFrameHeight = heightPx;

                    String wkInnerScaleCss = "";

                    // Example: scaling 50 gives scaleFactor 0.5 and inverseScale 2, so a 400x300
                    // region gets an 800x600 iframe zoomed to 0.5, showing twice the page area in
                    // the same space.
                    if (scaling != 100) {
                        double scaleFactor = scaling / 100;
                        double inverseScale = 1.0 / scaleFactor;

                        iFrameWidth *= inverseScale;
                        iFrameHeight *= inverseScale;

                        // scale the content with CSS zoom
                        wkInnerScaleCss = "zoom: " + scaleFactor + ";";
                    }

                    // Write the file back out again
                    String html = "<html><head><meta name=\"viewport\" content=\"width=" + widthPx + ", user-scalable=no, initial-scale=1.0\" /></head><body style='margin:0; border:0;'>";
                    // Negative margins shift the frame up and left by the offsets, while width and
                    // height grow by the same amounts, so the visible window starts at that point
                    // of the page. For example, offsetLeft 100 on an 800-wide frame gives
                    // margin-left -100px and width 900.0px, since the sizes are doubles.
                    String iFrame = "<iframe style='border:0;margin-left:-" + offsetLeft + "px; margin-top:-" + offsetTop + "px;" + wkInnerScaleCss + "' scrolling=\"no\" width=\"" + (iFrameWidth + offsetLeft) + "px\" height=\"" + (iFrameHeight + offsetTop) + "px\" src=\"" + options.get("uri") + "\">";
                    String htmlClosure = "</body></html>";

                    saveTempFile(htmlFileName, html + iFrame + htmlClosure);

                    // Set the uri to be the HTML file path
                    options.put("uri", "file://" + FileManager.getStorageRoot(player) + File.separator + htmlFileName);

                    // Set ready.
                    setReady(true);
                } else {
                    // Reached when lockdown is needed but the item is marked legacy or the version
                    // is 4 or above.
                    refreshCache(5);
                }
                return;
            }
        }
    }

    @Override
    public final void destroy() {
        // Every branch only clears htmlFileName and does not delete the generated file, and
        // super.destroy runs after the switch in each case.
        switch (type) {
            case 0:
            case 1:
            case 2:
                try {
                    htmlFileName = null;
                } catch (Exception ignored) {
                }
                break;
            default:
                try {
                    htmlFileName = null;
                } catch (Exception e) {
                    ErrorReporter2.dispatchLog(new LogWriter(player.getApplicationContext(), "XFA:WebPage", "Exception in predestroy: " + e.getMessage()), true);
                }
                break;
        }
        super.destroy();
    }
}
