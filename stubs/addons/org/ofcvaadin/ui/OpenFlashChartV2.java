/*
 * Stand-in for the Open Flash Chart Vaadin add-on. The Flash renderer is not rebuilt: in place of
 * the Flash movie this shows the chart definition (JSON) that the data generator gives.
 */
package org.ofcvaadin.ui;

import com.vaadin.Application;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;

import java.io.Serializable;

@SuppressWarnings("serial")
public class OpenFlashChartV2 extends CustomComponent {

    private final Label chart = new Label();

    public OpenFlashChartV2(Application application) {
        // A scrolling box of a movie's size holds the text.
        Panel movie = new Panel();
        movie.setWidth("500px");
        movie.setHeight("300px");
        movie.addComponent(chart);
        setCompositionRoot(movie);
        setSizeUndefined();
    }

    public void setChartDataGenerator(ChartDataGenerator generator) {
        chart.setValue(generator.getJson());
    }

    public interface ChartDataGenerator extends Serializable {
        String getJson();
    }
}
