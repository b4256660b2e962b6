/*
 * Drives VaadinGraphVizApplication on the server side without a browser. Before each test, setUp
 * builds a fresh application and calls init, and click presses main-window buttons the way the
 * client would. The tests check the sub-windows, the counter label and the charts they hold.
 * Reference shapes come from the chart server for the application's own graph and are compared
 * with the Open Flash Chart JSON and with simulated clicks on the UsemapImage.
 */
package com.example.vaadingraphviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.appengine.repackaged.org.json.JSONArray;
import com.google.appengine.repackaged.org.json.JSONObject;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;
import com.vaadin.ui.addon.usemapimage.UsemapImage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.ofcvaadin.ui.OpenFlashChartV2;

public class VaadinGraphVizApplicationTest extends ChartServerTestBase {

    private VaadinGraphVizApplication app;

    @Before
    public void setUp() {
        app = new VaadinGraphVizApplication();
        app.init();
    }

    @Test
    public void initBuildsTheMainWindow() {
        Window main = app.getMainWindow();
        assertEquals("Google GraphViz Graphs Demo", main.getCaption());
        List<String> shown = new ArrayList<String>();
        // Labels contribute their value and every other component its caption, in the order the
        // main window lays them out.
        for (Iterator<Component> it = main.getContent().getComponentIterator(); it.hasNext();) {
            Component c = it.next();
            shown.add(c instanceof Label ? String.valueOf(((Label) c).getValue()) : c.getCaption());
        }
        assertEquals(Arrays.asList(
                "Graph in DOT language is: digraph G {CHAIR->KITCHEN;BATHTUB->BATHROOM;LAMP->BEDROOM;BED->BEDROOM;"
                        + "TABLE->LIVING_ROOM;DESK->LIVING_ROOM;LAMP->LIVING_ROOM;}",
                "Show All GraphViz Display Layout Types", "Show All Vaadin Display Methods",
                "Number sub-windows displayed: 0"), shown);
    }

    @Test
    public void layoutsButtonReplacesTheWindowsWithOnePerLayout() {
        // Pressing the display-methods button first checks that the layouts button replaces its
        // four windows rather than adding to them: the count must read 5, not 9.
        click("Show All Vaadin Display Methods");
        click("Show All GraphViz Display Layout Types");
        // Windows are compared by index, so the test needs them back in the order the application
        // added them.
        List<Window> windows = new ArrayList<Window>(app.getMainWindow().getChildWindows());
        List<String> layouts = Arrays.asList("dot", "neato", "twopi", "circo", "fdp");
        assertEquals(layouts.size(), windows.size());
        for (int i = 0; i < layouts.size(); i++) {
            assertEquals("Google PNG GraphViz Graph - " + layouts.get(i) + " layout", windows.get(i).getCaption().trim());
            // find takes the first Embedded in the window, depth first; a source that is not an
            // ExternalResource makes the cast throw.
            String url = ((ExternalResource) find(windows.get(i), Embedded.class).getSource()).getURL();
            assertTrue(url, url.contains("cht=gv:" + layouts.get(i) + "&"));
        }
        assertEquals("Number sub-windows displayed:5", app.countLabel.getValue());
    }

    @Test
    public void displayMethodsButtonShowsTheChartServersShapes() throws Exception {
        click("Show All Vaadin Display Methods");
        List<Window> windows = new ArrayList<Window>(app.getMainWindow().getChildWindows());
        List<String> captions = new ArrayList<String>();
        for (Window w : windows) {
            captions.add(w.getCaption());
        }
        assertEquals(Arrays.asList("Vaadin Visualization GraphViz Graph", "Google PNG GraphViz Graph",
                "UsemapImage GraphViz Graph", "Open Flash Chart GraphViz Graph"), captions);
        assertEquals("Number sub-windows displayed:4", app.countLabel.getValue());

        // Shapes are fetched again for the application's own graph with the dot layout, as the
        // reference that both charts must match.
        JSONArray shapes = serverShapes();
        // The inner find gets the chart component and the outer one the Label in which it shows
        // its JSON.
        String ofcJson = String.valueOf(find(find(windows.get(3), OpenFlashChartV2.class), Label.class).getValue());
        // Splitting with limit -1 keeps trailing empty pieces, so n occurrences give n+1 pieces;
        // "aXbX" split on X gives "a", "b" and "", which counts 2.
        assertEquals(shapes.length(), ofcJson.split("\"type\" : \"shape\"", -1).length - 1);

        UsemapImage map = find(windows.get(2), UsemapImage.class);
        // The listener is registered before any click, so the list records titles in click order.
        List<String> titles = titlesClicked(map);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < shapes.length(); i++) {
            String name = shapes.getJSONObject(i).getString("name");
            names.add(name);
            assertTrue(name, ofcJson.contains("\"tip\" : \"" + name + "\""));
            // Each shape is clicked at its middle, so the list equals names only if every click
            // reports exactly that shape's name.
            int[] point = middle(shapes.getJSONObject(i).getJSONArray("coords"));
            clickImage(find(map, Embedded.class), point[0], point[1]);
        }
        assertEquals(names, titles);
    }

    @Test
    public void clickOnANodeReachesTheApplicationsListener() throws Exception {
        click("Show All Vaadin Display Methods");
        // Index 2 is the UsemapImage window, per the caption order asserted in the test above.
        Window usemapWindow = new ArrayList<Window>(app.getMainWindow().getChildWindows()).get(2);
        Embedded image = find(find(usemapWindow, UsemapImage.class), Embedded.class);
        JSONArray shapes = serverShapes();
        // lamp stays null when no shape is named LAMP, and the click below then throws a
        // NullPointerException.
        int[] lamp = null;
        for (int i = 0; i < shapes.length(); i++) {
            if ("LAMP".equals(shapes.getJSONObject(i).getString("name"))) {
                lamp = middle(shapes.getJSONObject(i).getJSONArray("coords"));
            }
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The auto-flushing buffer captures what the application's click listener prints; the
        // finally block puts the real stream back for later tests.
        System.setOut(new PrintStream(printed, true));
        try {
            clickImage(image, lamp[0], lamp[1]);
            String line = printed.toString();
            assertTrue(line, line.startsWith("mouse=left; x=" + lamp[0] + "; y=" + lamp[1] + "; coords=["));
            assertTrue(line, line.trim().endsWith("; title=LAMP"));
            // After reset, the point (1, 1) is expected to hit no area, so nothing may be printed.
            printed.reset();
            clickImage(image, 1, 1);
            assertEquals("", printed.toString());
        } finally {
            System.setOut(out);
        }
    }

    private JSONArray serverShapes() throws Exception {
        return new JSONObject(GoogleChartUtils.getGoogleChartJSON(app.dotGraphString, "dot")).getJSONArray("chartshape");
    }

    /**
     * Averages the vertices: coords.length is twice the point count, so 2 * sum / length is sum /
     * points, with integer division. For rect coords [10,20,30,40] this gives (20, 30). An empty
     * array divides by zero.
     */
    private static int[] middle(JSONArray coords) throws Exception {
        int x = 0;
        int y = 0;
        for (int i = 0; i < coords.length(); i += 2) {
            x += coords.getInt(i);
            y += coords.getInt(i + 1);
        }
        return new int[] { 2 * x / coords.length(), 2 * y / coords.length() };
    }

    /**
     * Each component whose caption matches receives the state variable a browser sends for a
     * press; a matching component that is not a Button makes the cast throw, and no match does
     * nothing.
     */
    private void click(String caption) {
        for (Iterator<Component> it = app.getMainWindow().getContent().getComponentIterator(); it.hasNext();) {
            Component c = it.next();
            if (caption.equals(c.getCaption())) {
                ((Button) c).changeVariables(c, Collections.<String, Object>singletonMap("state", true));
            }
        }
    }
}
