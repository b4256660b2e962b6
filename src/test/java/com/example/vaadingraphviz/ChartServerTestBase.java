package com.example.vaadingraphviz;

import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalURLFetchServiceTestConfig;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.addon.usemapimage.UsemapImage;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs stubs/ChartServer.java on the port that the chart.port property names around each test
 * class, and App Engine's URL fetch service around each test.
 */
public abstract class ChartServerTestBase {

    private static Process chartServer;

    private final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalURLFetchServiceTestConfig());

    @BeforeClass
    public static void startChartServer() throws Exception {
        int port = Integer.getInteger("chart.port");
        chartServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChartServer.java",
                String.valueOf(port)).redirectErrorStream(true).redirectOutput(new File("target/chart-server.log")).start();
        for (int tries = 0; tries < 300; tries++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the chart server did not start on port " + port);
    }

    @AfterClass
    public static void stopChartServer() throws InterruptedException {
        chartServer.destroy();
        chartServer.waitFor();
    }

    @Before
    public void setUpUrlFetch() {
        helper.setUp();
    }

    @After
    public void tearDownUrlFetch() {
        helper.tearDown();
    }

    /** Delivers a left click at (x, y) on the image the way Vaadin's client sends it. */
    static void clickImage(Embedded image, int x, int y) {
        Map<String, Object> click = new HashMap<String, Object>();
        click.put("mouseDetails", "1," + x + "," + y + ",false,false,false,false,8," + x + "," + y);
        image.changeVariables(image, Collections.<String, Object>singletonMap("click", click));
    }

    /** The titles of the areas clicked on the map from now on, in order. */
    static List<String> titlesClicked(UsemapImage map) {
        final List<String> titles = new ArrayList<String>();
        map.addListener(new UsemapImage.AreaClickListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onClick(UsemapImage.AreaClickEvent event) {
                titles.add(event.getTitle());
            }
        });
        return titles;
    }

    /** The first component of the given type in the tree below the container, depth first. */
    static <T> T find(ComponentContainer container, Class<T> type) {
        for (Iterator<Component> it = container.getComponentIterator(); it.hasNext();) {
            Component c = it.next();
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            T found = c instanceof ComponentContainer ? find((ComponentContainer) c, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
