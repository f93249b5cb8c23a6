/*
 * A graph of one record type: each numeric record field plotted against the records' event times,
 * with one range axis per unit. Time labels come from the Context's DisplayTimeModel and follow
 * its changes. The view publishes itself as Savable (a PNG written where the user chooses) and as
 * ClipboardTransferable (the chart's image).
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.actions.ClipboardTransferable;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.spi.Savable;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartTransferable;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * Graph view.
 */
public class GraphView extends ContentPanel implements Savable, ClipboardTransferable {

    /**
     * The chart is kept so its time axis can be updated and so it can be saved and copied;
     * chartPanel's size sets the image size.
     */
    private final JFreeChart chart;
    private final ChartPanel chartPanel;

    GraphView(JFreeChart chart) {
        this(chart, new InstanceContent());
    }

    /**
     * The InstanceContent backs this view's lookup. Adding this at the end publishes the view as
     * Savable and ClipboardTransferable while the view's lookup is part of the Context.
     */
    private GraphView(JFreeChart chart, InstanceContent content) {
        super(new AbstractLookup(content));
        this.chart = chart;
        this.chartPanel = new ChartPanel(chart);
        setLayout(new BorderLayout());
        add(chartPanel, BorderLayout.CENTER);
        // The time axis is set once now, then again on each DisplayTimeModel change while the view
        // is displayable.
        updateTimeAxis();
        followDisplayTime(this, this::updateTimeAxis);
        content.add(this);
    }

    /**
     * The record types present in the log, in the order they first appear: graph N shows type N.
     */
    static List<Class<? extends LogRecord>> getRecordTypes(LogModel model) {
        // A LinkedHashSet keeps first-appearance order and drops repeats, so records of types A,
        // B, A give [A, B]; graph ids index into this list.
        Set<Class<? extends LogRecord>> types = new LinkedHashSet<>();
        for (LogRecord record : model.getRecords()) {
            types.add(record.getClass());
        }
        return new ArrayList<>(types);
    }

    /**
     * Create the chart of one record type; a null type gives an empty chart.
     */
    static JFreeChart createChart(LogModel model, Class<? extends LogRecord> type) {
        // Domain values are event times in seconds, and TimeFormat turns each tick into display
        // text. Zero margins and no forced zero make the axis span just the first to the last
        // event.
        NumberAxis timeAxis = new NumberAxis("Time");
        timeAxis.setNumberFormatOverride(new TimeFormat());
        timeAxis.setAutoRangeIncludesZero(false);
        timeAxis.setLowerMargin(0);
        timeAxis.setUpperMargin(0);
        XYPlot plot = new XYPlot();
        plot.setDomainAxis(timeAxis);

        Map<LogUnits, XYSeriesCollection> datasets = new LinkedHashMap<>();
        if (type != null) {
            for (Field field : LogRecord.getRecordFields(type)) {
                Class<?> t = field.getType();
                // Only numeric fields are plotted: primitive int, long, double or float, or any
                // Number subtype; a boolean or short field is skipped.
                if (t != int.class && t != long.class && t != double.class && t != float.class && !Number.class.isAssignableFrom(t)) {
                    continue;
                }
                // Autosort is off and duplicate x values are allowed, so points keep record order
                // and two records at the same time both stay.
                XYSeries series = new XYSeries(field.getName(), false, true);
                // units ends as the units of the last matching record. A field with no timestamped
                // record of this type keeps null, goes to a dataset keyed by null and gets an
                // empty axis label.
                LogUnits units = null;
                for (LogRecord record : model.getRecords()) {
                    if (record.getClass() == type && record.getEventRelativeTimestamp() != null) {
                        units = record.getFieldDescription(field).units();
                        series.add(record.getEventRelativeTimestamp().getInUnits(LogUnits.SECONDS), getValue(field, record));
                    }
                }
                // Series in the same units share one dataset and one range axis: fields a and b in
                // one unit and c in another give two axes, index 0 for the unit seen first.
                datasets.computeIfAbsent(units, u -> new XYSeriesCollection()).addSeries(series);
            }
        }
        int index = 0;
        for (Map.Entry<LogUnits, XYSeriesCollection> entry : datasets.entrySet()) {
            NumberAxis axis = new NumberAxis(entry.getKey() == null ? "" : entry.getKey().getAbbreviation());
            axis.setAutoRangeIncludesZero(false);
            plot.setRangeAxis(index, axis);
            plot.setDataset(index, entry.getValue());
            // Dataset i is drawn against axis i with lines and no shapes; the indexes match
            // because both follow the map's insertion order.
            plot.mapDatasetToRangeAxis(index, index);
            plot.setRenderer(index, new XYLineAndShapeRenderer(true, false));
            index++;
        }
        // With a null type or no numeric field, the plot still gets a plain range axis so it can
        // be drawn.
        if (index == 0) {
            plot.setRangeAxis(new NumberAxis());
        }
        // The legend is on here; GraphPreviewPanel removes it from its own chart afterward.
        return new JFreeChart(type == null ? null : type.getSimpleName(), JFreeChart.DEFAULT_TITLE_FONT, plot, true);
    }

    private static double getValue(Field field, LogRecord record) {
        try {
            Number value = (Number) field.get(record);
            // Field.get boxes primitive values, so the Number cast covers them too; a null boxed
            // value is plotted as NaN instead of failing.
            return value == null ? Double.NaN : value.doubleValue();
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void updateTimeAxis() {
        DisplayTimeModel displayTimeModel = Context.lookup(DisplayTimeModel.class);
        // Tick labels turn vertical when the model asks for non-horizontal labels.
        // fireChartChanged runs even without a model, so the chart redraws and TimeFormat formats
        // the ticks again.
        if (displayTimeModel != null) {
            ((NumberAxis) chart.getXYPlot().getDomainAxis()).setVerticalTickLabels(!displayTimeModel.isHorizontalTimeLabels());
        }
        chart.fireChartChanged();
    }

    /**
     * Run update on each change of the Context's DisplayTimeModel while the component is shown.
     */
    static void followDisplayTime(JComponent component, Runnable update) {
        // The model is looked up once, when the component is set up; a DisplayTimeModel put into
        // the Context later is not followed.
        DisplayTimeModel model = Context.lookup(DisplayTimeModel.class);
        ChangeListener listener = e -> update.run();
        // The listener is added when the component becomes displayable and removed when it stops
        // being displayable, so a panel taken out of the window no longer gets updates.
        component.addHierarchyListener(e -> {
            if (model != null && (e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
                if (component.isDisplayable()) {
                    model.addChangeListener(listener);
                } else {
                    model.removeChangeListener(listener);
                }
            }
        });
    }

    private int getImageWidth() {
        // A panel not yet laid out has zero size, so its images fall back to 1000 by 600 pixels.
        return chartPanel.getWidth() > 0 ? chartPanel.getWidth() : 1000;
    }

    private int getImageHeight() {
        return chartPanel.getHeight() > 0 ? chartPanel.getHeight() : 600;
    }

    @Override
    public void save() throws IOException {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("PNG images", "png"));
        // The suggested name is the chart title, so a chart titled Foo suggests Foo.png; an
        // untitled chart suggests graph.png.
        chooser.setSelectedFile(new File((chart.getTitle() == null ? "graph" : chart.getTitle().getText()) + ".png"));
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // A name without .png, checked without regard to case, gets the suffix appended:
            // report becomes report.png, while REPORT.PNG stays as it is.
            if (!file.getName().toLowerCase().endsWith(".png")) {
                file = new File(file.getPath() + ".png");
            }
            ChartUtils.saveChartAsPNG(file, chart, getImageWidth(), getImageHeight());
        }
    }

    @Override
    public void copyToClipboard() {
        // The clipboard image uses the same size rules as the saved PNG.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ChartTransferable(chart, getImageWidth(), getImageHeight()), null);
    }

    /**
     * Shows a time axis value, in seconds, through the DisplayTimeModel.
     */
    private static final class TimeFormat extends NumberFormat {

        @Override
        public StringBuffer format(double seconds, StringBuffer toAppendTo, FieldPosition pos) {
            DisplayTimeModel model = Context.lookup(DisplayTimeModel.class);
            // Tick values are seconds, like the domain values. Without a DisplayTimeModel the raw
            // number is shown, so 12.5 appears as 12.5.
            return toAppendTo.append(model == null ? String.valueOf(seconds) : model.toString(RelativeTimestamp.of(seconds, TimeUnit.SECONDS)));
        }

        @Override
        public StringBuffer format(long seconds, StringBuffer toAppendTo, FieldPosition pos) {
            return format((double) seconds, toAppendTo, pos);
        }

        @Override
        public Number parse(String source, ParsePosition parsePosition) {
            // Axis labels are only formatted and never parsed here, so parse gives null.
            return null;
        }
    }
}
