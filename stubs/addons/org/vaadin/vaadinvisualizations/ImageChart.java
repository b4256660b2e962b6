/*
 * Stand-in for the ImageChart of the Vaadin Visualizations add-on: a chart that the chart server
 * draws from the chart's options. It shows the image at the chart server's URL with the options as
 * its query; the system properties chart.scheme, chart.host and chart.port name that server.
 */
package org.vaadin.vaadinvisualizations;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Embedded;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class ImageChart extends CustomComponent {

    private final Map<String, String> options = new LinkedHashMap<String, String>();
    private final Embedded image = new Embedded();

    public ImageChart() {
        image.setType(Embedded.TYPE_IMAGE);
        image.setWidth("100%");
        setCompositionRoot(image);
    }

    public void setOption(String name, String value) {
        options.put(name, value);
        int port = Integer.getInteger("chart.port", -1);
        StringBuilder url = new StringBuilder(System.getProperty("chart.scheme", "https")).append("://")
                .append(System.getProperty("chart.host", "chart.googleapis.com"))
                .append(port < 0 ? "" : ":" + port).append("/chart?");
        try {
            for (Map.Entry<String, String> option : options.entrySet()) {
                url.append(URLEncoder.encode(option.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(option.getValue(), "UTF-8")).append('&');
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        image.setSource(new ExternalResource(url.substring(0, url.length() - 1), "image/png"));
    }
}
