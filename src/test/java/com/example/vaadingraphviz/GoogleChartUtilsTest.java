/*
 * Tests GoogleChartUtils against the chart server that the base class runs. It checks the shape
 * JSON for a graph whose node names hold & and +, and the Open Flash Chart JSON built from those
 * shapes. It also checks that calls fail while the server is down, and which layout a null or
 * empty layout falls back to.
 */
package com.example.vaadingraphviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.appengine.repackaged.org.json.JSONArray;
import com.google.appengine.repackaged.org.json.JSONObject;
import com.vaadin.terminal.ExternalResource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GoogleChartUtilsTest extends ChartServerTestBase {

    /**
     * The & and + in node names test that the DOT text reaches the server intact: left unescaped
     * in a query, & would end the chl parameter and + would decode to a space.
     */
    private static final String GRAPH = "digraph G {A->\"B&C\";\"B&C\"->\"D+E\";}";

    @Test
    public void shapesOfTheGivenGraphMakeTheOfcJson() throws Exception {
        String json = GoogleChartUtils.getGoogleChartJSON(GRAPH, "dot");
        // CHAIR belongs to the application's default graph, so its absence shows the JSON
        // describes the graph passed in and no other.
        assertFalse(json, json.contains("CHAIR"));
        JSONArray shapes = new JSONObject(json).getJSONArray("chartshape");
        List<String> names = new ArrayList<String>();
        // The coords are flat x,y pairs, so even indexes are x and odd ones y; for coords
        // [10,20,30,5] the loop leaves maxX 30 and maxY 20, the extent that the axes must match.
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < shapes.length(); i++) {
            names.add(shapes.getJSONObject(i).getString("name"));
            JSONArray coords = shapes.getJSONObject(i).getJSONArray("coords");
            for (int j = 0; j < coords.length(); j += 2) {
                maxX = Math.max(maxX, coords.getInt(j));
                maxY = Math.max(maxY, coords.getInt(j + 1));
            }
        }
        assertTrue(names.toString(), names.contains("A") && names.contains("B&C") && names.contains("D+E"));

        JSONObject ofc = new JSONObject(GoogleChartUtils.DotGraphToOfcJson(GRAPH, "dot"));
        JSONArray elements = ofc.getJSONArray("elements");
        // There must be one chart element per shape, in the same order, each tipped with that
        // shape's name.
        assertEquals(shapes.length(), elements.length());
        for (int i = 0; i < elements.length(); i++) {
            assertEquals(shapes.getJSONObject(i).getString("name"), elements.getJSONObject(i).getString("tip"));
        }
        assertEquals(maxX, ofc.getJSONObject("x_axis").getInt("max"));
        assertEquals(maxY, ofc.getJSONObject("y_axis").getInt("max"));
    }

    @Test
    public void noChartServerIsAnErrorAndNotAnotherGraph() throws Exception {
        // The server process is static and shared by the whole class, so the finally block
        // restarts it for the tests that run after this one.
        stopChartServer();
        try {
            assertThrows(RuntimeException.class,
                    () -> GoogleChartUtils.DotGraphToImageMap(GRAPH, "dot", GoogleChartUtils.getPNGResource(GRAPH, "dot")));
            assertThrows(RuntimeException.class, () -> GoogleChartUtils.DotGraphToOfcJson(GRAPH, "dot"));
        } finally {
            startChartServer();
        }
    }

    @Test
    public void nullOrEmptyLayoutAsksForDot() {
        // The trailing & in the expected text makes sure the layout value ends at dot.
        for (String layout : new String[] { null, "" }) {
            ExternalResource png = GoogleChartUtils.getPNGResource(GRAPH, layout);
            assertTrue(png.getURL(), png.getURL().contains("cht=gv:dot&"));
        }
    }
}
