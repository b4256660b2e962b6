/*
 * Stand-in for the UsemapImage Vaadin add-on: an image with an HTML image map whose areas report
 * clicks. A core Embedded shows the image and reports each click with its point relative to the
 * image; the area under that point is looked up here, on the server.
 */
package com.vaadin.ui.addon.usemapimage;

import com.vaadin.event.MouseEvents;
import com.vaadin.terminal.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Embedded;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("serial")
public class UsemapImage extends CustomComponent {

    private static final Pattern AREA = Pattern.compile("<area\\s([^>]*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'");

    private final Embedded image = new Embedded();
    private final List<Map<String, String>> areas = new ArrayList<Map<String, String>>();
    private final List<AreaClickListener> listeners = new ArrayList<AreaClickListener>();

    public UsemapImage() {
        image.setType(Embedded.TYPE_IMAGE);
        image.addListener(new MouseEvents.ClickListener() {
            public void click(MouseEvents.ClickEvent event) {
                areaClick(event.getButtonName(), event.getRelativeX(), event.getRelativeY());
            }
        });
        setCompositionRoot(image);
    }

    /** Shows the image with the map, a list of area elements with shape, coords and title. */
    public void setUsemapImage(Resource image, String map) {
        this.image.setSource(image);
        areas.clear();
        Matcher area = AREA.matcher(map);
        while (area.find()) {
            Map<String, String> attributes = new HashMap<String, String>();
            Matcher attribute = ATTRIBUTE.matcher(area.group(1));
            while (attribute.find()) {
                attributes.put(attribute.group(1), unescape(attribute.group(2)));
            }
            areas.add(attributes);
        }
    }

    public void addListener(AreaClickListener listener) {
        listeners.add(listener);
    }

    private void areaClick(String button, int x, int y) {
        for (Map<String, String> area : areas) {
            String coords = area.get("coords");
            if (contains(area.get("shape"), coords.split("\\s*,\\s*"), x, y)) {
                AreaClickEvent event = new AreaClickEvent(this, button, x, y, coords, area.get("title"));
                for (AreaClickListener listener : listeners) {
                    listener.onClick(event);
                }
                return;
            }
        }
    }

    private static boolean contains(String shape, String[] coords, int x, int y) {
        double[] c = new double[coords.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = Double.parseDouble(coords[i]);
        }
        if ("rect".equalsIgnoreCase(shape)) {
            return x >= Math.min(c[0], c[2]) && x <= Math.max(c[0], c[2])
                    && y >= Math.min(c[1], c[3]) && y <= Math.max(c[1], c[3]);
        }
        if ("circle".equalsIgnoreCase(shape)) {
            return Math.hypot(x - c[0], y - c[1]) <= c[2];
        }
        // A polygon holds the point when a ray from it crosses the outline an odd number of times.
        boolean inside = false;
        for (int i = 0, j = c.length - 2; i + 1 < c.length; j = i, i += 2) {
            if ((c[i + 1] > y) != (c[j + 1] > y)
                    && x < c[i] + (c[j] - c[i]) * (y - c[i + 1]) / (c[j + 1] - c[i + 1])) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static String unescape(String value) {
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    public interface AreaClickListener extends Serializable {
        void onClick(AreaClickEvent event);
    }

    public static class AreaClickEvent extends Component.Event {
        private final String mouseButton;
        private final int x;
        private final int y;
        private final String coords;
        private final String title;

        public AreaClickEvent(Component source, String mouseButton, int x, int y, String coords, String title) {
            super(source);
            this.mouseButton = mouseButton;
            this.x = x;
            this.y = y;
            this.coords = coords;
            this.title = title;
        }

        public String getMouseButton() {
            return mouseButton;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public String getCoords() {
            return coords;
        }

        public String getTitle() {
            return title;
        }
    }
}
