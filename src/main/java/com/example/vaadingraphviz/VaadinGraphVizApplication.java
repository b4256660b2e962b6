/*
 * A Vaadin application that shows one fixed sample DOT graph of furniture pointing to rooms in a
 * main window with two buttons. Each button first removes the sub-windows it opened earlier, then
 * opens a new cascade of them. One button draws the same graph through four different components:
 * a chart, an embedded PNG, a clickable image map and a flash chart. The other shows PNG
 * renderings from five GraphViz layout engines. Every sub-window goes through createSubWindow,
 * which records it in subwindowsList, so removeAllChildWindows can detach them all and the count
 * label stays in step with the list.
 */
package com.example.vaadingraphviz;

import com.vaadin.Application;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.addon.usemapimage.UsemapImage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ofcvaadin.ui.OpenFlashChartV2;
import org.vaadin.vaadinvisualizations.ImageChart;

@SuppressWarnings("serial")
public class VaadinGraphVizApplication extends Application
{
	private static final long serialVersionUID = -4388013543837673301L;
	
	private AbsoluteLayout mainLayout;
    private Window main;          // The main application window
	/**
	 * Assigned only in showAllVaadinDisplayMethods, to the chart window; the local of the same
	 * name in createSubWindow shadows it.
	 */
	private Window subWindow;
	/**
	 * Holds every window opened by createSubWindow. It is created in init, so the helpers below
	 * must not run before init.
	 */
	private List<Window> subwindowsList;
    /**
     * Built during field initialization through a static method, so the text is ready before init
     * runs.
     */
    final String dotGraphString = getSampleDotGraphText();
    final String layoutType = "dot";
    final Label countLabel = new Label("Number sub-windows displayed: 0") ;

        
    @Override
    public void init()
    {
        setTheme("runo");

		//
		// Create the main window for the application
		//
		main = new Window("Google GraphViz Graphs Demo");
		// Registering main is what lets the later addWindow and removeWindow calls attach
		// sub-windows to it.
		setMainWindow(main);
       
        subwindowsList = new ArrayList<Window>();
        
        Button showLayouts = new Button("Show All GraphViz Display Layout Types");
        showLayouts.addListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = -89669779516839869L;

            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                showAllGraphVizDisplayLayouts() ;
            }
        });
        
        
        Button showDemos = new Button("Show All Vaadin Display Methods");
        showDemos.addListener(new Button.ClickListener()
        {
            private static final long serialVersionUID = -89669779516839869L;

            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                showAllVaadinDisplayMethods() ;
            }
        });
       
        // XHTML content mode makes the label render the string as markup instead of escaped plain
        // text.
        Label dotGraphLabel = new Label("Graph in DOT language is: "+dotGraphString, Label.CONTENT_XHTML);

        dotGraphLabel.setWidth("800px");
        dotGraphLabel.setHeight("-1px");
        
        mainLayout = new AbsoluteLayout(); 
        mainLayout.setWidth("100%");
        mainLayout.setHeight("100%");
        mainLayout.setImmediate(true);
        mainLayout.setMargin(true);
        
        main.addComponent(dotGraphLabel );
        main.addComponent(showLayouts) ;
        main.addComponent(showDemos) ;
        main.addComponent(countLabel);
    }
 
    private void updateCountLabel()
    {
        countLabel.setValue("Number sub-windows displayed:"+subwindowsList.size());
    }
    
    /**
     * Lets repeated button clicks replace the open sub-windows instead of piling new ones on top,
     * and drops the count back to 0.
     */
    private void removeAllChildWindows()
    {
        Iterator<Window > iter =  subwindowsList.iterator();
        while(iter.hasNext() )
        {
            Window w = iter.next() ;
            main.removeWindow(w);
        }
        // The loop only detaches windows from main, so the list must be emptied separately or the
        // next count would still include the old windows.
        subwindowsList.clear();
        updateCountLabel();
    }
    
    private void showAllVaadinDisplayMethods()
    {
        removeAllChildWindows();

        // Windows cascade 40 px right and 60 px down each, so the four open at (20,130), (60,190),
        // (100,250) and (140,310).
        int x = 20 ;
        int y = 130 ;
        int incrementX = 40 ;
        int incrementY = 60 ;
        
    
        ImageChart vvGraph = new ImageChart() ;
        // These are Google Chart parameters: cht selects GraphViz with the dot engine, chl carries
        // the graph text and chof asks for PNG output.
        vvGraph.setOption("cht", "gv:dot") ;
        vvGraph.setOption("chl", dotGraphString) ;
        vvGraph.setOption("chof", "png") ;
        vvGraph.setSizeFull();
        
        subWindow = createSubWindow("Vaadin Visualization GraphViz Graph", vvGraph, x, y );
        // These override the undefined sizes set in createSubWindow, because a full-size chart
        // needs a parent with a definite size to fill.
        subWindow.getContent().setSizeFull() ;
        subWindow.setWidth("450px");
        subWindow.setHeight("500px");
        
        
        x = x + incrementX ;
        y = y + incrementY ;
		ExternalResource er = GoogleChartUtils.getPNGResource(dotGraphString, "dot") ;
        Embedded googlePngGraph = new Embedded("", er);
        createSubWindow("Google PNG GraphViz Graph", googlePngGraph, x, y) ;
        
        x = x + incrementX ;
        y = y + incrementY ;
		// A second PNG resource for the same graph and engine is fetched and handed to
		// DotGraphToImageMap along with the DOT text.
		ExternalResource mapResource = GoogleChartUtils.getPNGResource(this.dotGraphString, "dot") ;
        UsemapImage htmlMapGraph = GoogleChartUtils.DotGraphToImageMap(dotGraphString, "dot", mapResource) ;
        htmlMapGraph.addListener(new UsemapImage.AreaClickListener()
        {
            private static final long serialVersionUID = 7242900040190251560L;

            @Override
            public void onClick(UsemapImage.AreaClickEvent event)
            {
                // Shows the title of the clicked area and logs the mouse button, position and area
                // coordinates to standard output.
                main.showNotification(event.getTitle(), "Area Click Event");
                System.out.println(String.format("mouse=%s; x=%d; y=%d; coords=[%s]; title=%s", event.getMouseButton(), event.getX(), event.getY(), event.getCoords(), event.getTitle()));
            }
        });
        createSubWindow("UsemapImage GraphViz Graph", htmlMapGraph, x, y) ;
        
        x = x + incrementX ;
        y = y + incrementY ;
        OpenFlashChartV2 ofcGraph = new OpenFlashChartV2(this);
        ofcGraph.setChartDataGenerator(new OpenFlashChartV2.ChartDataGenerator()
        {
           private static final long serialVersionUID = -7243702780079381679L;
           // The instance initializer converts the graph once, when the generator is created, so
           // every getJson call returns that same string.
           private String json ;
           {
           	json = GoogleChartUtils.DotGraphToOfcJson(dotGraphString, "dot");
           }
            @Override
            public String getJson()
            {
                return json ;
            }
        });
        createSubWindow("Open Flash Chart GraphViz Graph", ofcGraph, x, y) ;
      
    }

    private void showAllGraphVizDisplayLayouts()
    {
        removeAllChildWindows();
        
        // Same cascade as the other button, but with five windows, so the last one opens at
        // (180,370).
        int x = 20 ;
        int y = 130 ;
        int incrementX = 40 ;
        int incrementY = 60 ;

		// The five windows differ only in the engine name passed to getPNGResource: dot, neato,
		// twopi, circo and fdp.
		ExternalResource er = GoogleChartUtils.getPNGResource(dotGraphString, "dot") ;
        Embedded googlePngGraph = new Embedded("", er);
        createSubWindow("Google PNG GraphViz Graph - dot layout ", googlePngGraph, x, y) ;
        
        x = x + incrementX ;
        y = y + incrementY ;
		ExternalResource er2 = GoogleChartUtils.getPNGResource(dotGraphString, "neato") ;
        Embedded googlePngGraph2 = new Embedded("", er2);
        createSubWindow("Google PNG GraphViz Graph - neato layout ", googlePngGraph2, x, y) ;
        
        x = x + incrementX ;
        y = y + incrementY ;
		ExternalResource er3 = GoogleChartUtils.getPNGResource(dotGraphString, "twopi") ;
        Embedded googlePngGraph3 = new Embedded("", er3);
        createSubWindow("Google PNG GraphViz Graph - twopi layout ", googlePngGraph3, x, y) ;
        
        x = x + incrementX ;
        y = y + incrementY ;
		ExternalResource er4 = GoogleChartUtils.getPNGResource(dotGraphString, "circo") ;
        Embedded googlePngGraph4 = new Embedded("", er4);
        createSubWindow("Google PNG GraphViz Graph - circo layout ", googlePngGraph4, x, y) ;
        
        x = x + incrementX ;
        y = y + incrementY ;
		ExternalResource er5 = GoogleChartUtils.getPNGResource(dotGraphString, "fdp") ;
        Embedded googlePngGraph5 = new Embedded("", er5);
        createSubWindow("Google PNG GraphViz Graph - fdp layout ", googlePngGraph5, x, y) ;
    }

    /**
     * Builds a digraph with seven edges by indexing the two arrays, giving "digraph G
     * {CHAIR->KITCHEN;BATHTUB->BATHROOM;...}". LAMP appears twice, with edges to BEDROOM and
     * LIVING_ROOM. It is static because the field initializer calls it before init.
     */
    private static String getSampleDotGraphText()
    {
        String furniture[] = { "CHAIR", "BATHTUB", "DESK", "TABLE", "LAMP", "BED" };
        String rooms[] = { "KITCHEN", "LIVING_ROOM", "BEDROOM", "BATHROOM" };

        String gv = "digraph G {";
        gv += furniture[0] + "->" + rooms[0] + ";";
        gv += furniture[1] + "->" + rooms[3] + ";";
        gv += furniture[4] + "->" + rooms[2] + ";";
        gv += furniture[5] + "->" + rooms[2] + ";";
        gv += furniture[3] + "->" + rooms[1] + ";";
        gv += furniture[2] + "->" + rooms[1] + ";";
        gv += furniture[4] + "->" + rooms[1] + ";";
        gv += "}";
        return gv ;
    }
    
    /**
     * Wraps a component in a margined, spaced window, positions it at x,y, tracks it, attaches it
     * to main and refreshes the count. The casts assume the window's default content is a
     * VerticalLayout. The window is returned so callers can override its sizing.
     */
    public Window createSubWindow(String caption, Component comp, int x, int y)
    {
        Window subWindow = new Window(caption);
        ((VerticalLayout)subWindow.getContent()).setMargin(true);
        ((VerticalLayout)subWindow.getContent()).setSpacing(true);
        subWindow.getContent().setSizeUndefined();
        // Undefined sizes make the window shrink to fit its component.
        subWindow.setSizeUndefined(); 
        subWindow.addComponent(comp);
        subWindow.setPositionX(x);
        subWindow.setPositionY(y);
        // The window is recorded before updateCountLabel runs, so the displayed count includes it.
        subwindowsList.add(subWindow) ;
        
        main.addWindow(subWindow);
        updateCountLabel();
        return subWindow;
}
}
