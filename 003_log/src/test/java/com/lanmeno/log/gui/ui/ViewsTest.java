/*
 * Drives the real main window end to end: the summary table, graph choice and preview, back and
 * forward history, PNG export, clipboard copy, per-file time shifts and opening logs from URLs.
 * Each test splits the sample log into a.log with its first 12 lines and b.log with the rest,
 * opens both with zero shifts, and sets display units to seconds so texts such as "10.000 sec."
 * are predictable. Helpers find components by type or tooltip under the main frame; Swing work
 * runs on the event thread through onEdt. Clicks that open modal dialogs are posted with
 * invokeLater and awaited by polling, so the test thread is never stuck behind a dialog. A latch
 * holds back the second half of one HTTP response until the test or teardown releases it.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.Main;
import com.lanmeno.log.gui.actions.ViewLogSummaryAction;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.support.DownloadSupport;
import com.lanmeno.log.model.api.LogFilesModel;
import com.lanmeno.log.model.api.LogModel;

import com.sun.net.httpserver.HttpServer;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.lanmeno.log.gui.ui.LogViewTest.await;
import static com.lanmeno.log.gui.ui.LogViewTest.find;
import static com.lanmeno.log.gui.ui.LogViewTest.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Summary, graphs, navigation, export, time adjustment and URLs in the main window, on the sample
 * log split into two files as the start opens it (needs a display: .ci/run gives it Xvfb).
 */
class ViewsTest {

    /**
     * JUnit's per-test directory holds the split logs, the exported PNG and any extra log a test
     * writes.
     */
    @TempDir
    Path dir;
    /**
     * Raw bytes of the sample: served by the HTTP server and compared with the downloaded copy.
     */
    private byte[] sample;
    private List<Path> files;
    private HttpServer server;
    /**
     * The /slow.log handler blocks on this after its first half; teardown also counts it down so a
     * failed test leaves no server thread waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @BeforeEach
    void open() throws Exception {
        sample = getClass().getResourceAsStream("/c4/sample.log").readAllBytes();
        List<String> lines = Files.readAllLines(Path.of(getClass().getResource("/c4/sample.log").toURI()));
        // Files.write returns the written path, so the list holds a.log then b.log in the order
        // the app opens them.
        files = List.of(Files.write(dir.resolve("a.log"), lines.subList(0, 12)), Files.write(dir.resolve("b.log"), lines.subList(12, lines.size())));
        onEdt(() -> {
            MainFrame.get().setVisible(true);
            // One shift per file, both zero, so the two files keep their own times.
            Main.open(files, new long[2]);
            Context.lookup(DisplayTimeModel.class).setUnits(DisplayTimeModel.Units.SECONDS);
            return null;
        });
    }

    @AfterEach
    void stop() {
        // Released before stopping the server so a handler still blocked on the latch can return.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The first ContentPanel under the frame is the view currently shown.
     */
    private static ContentPanel content() {
        return find(MainFrame.get().getContentPane(), ContentPanel.class).get(0);
    }

    private static AbstractButton toolbarButton(String tooltip) {
        // get() throws when no toolbar button carries that tooltip, failing the test at the
        // lookup.
        return find(MainFrame.get().getContentPane(), ToolbarButton.class).stream().filter(b -> tooltip.equals(b.getToolTipText())).findFirst().get();
    }

    private static JComboBox<?> graphs() {
        return find(find(MainFrame.get().getContentPane(), GraphSelectionPanel.class).get(0), JComboBox.class).get(0);
    }

    /**
     * Selecting an entry opens that graph as the current view; a name not in the list leaves the
     * selection as it was.
     */
    private static void chooseGraph(String name) {
        JComboBox<?> combo = graphs();
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (name.equals(combo.getItemAt(i))) {
                combo.setSelectedIndex(i);
            }
        }
    }

    /**
     * Returns null until a showing window contains the type, which lets await poll for a dialog
     * opened asynchronously.
     */
    private static Window showingWith(Class<?> type) {
        return List.of(Window.getWindows()).stream().filter(w -> w.isShowing() && !find(w, type).isEmpty()).findFirst().orElse(null);
    }

    private static JFreeChart chart() {
        // The cast fails if the current view is not a graph, so callers must have chosen one
        // first.
        return find((GraphView) content(), ChartPanel.class).get(0).getChart();
    }

    /**
     * Maps each row's first-column label to its second-column text; a repeated label keeps its
     * last row.
     */
    private static Map<String, String> summary() {
        JTable table = find(content(), JTable.class).get(0);
        Map<String, String> rows = new HashMap<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            rows.put((String) table.getValueAt(row, 0), (String) table.getValueAt(row, 1));
        }
        return rows;
    }

    @Test
    void summaryShowsFilesLinesTimesThroughDisplayTimeModelAndRecordCounts() throws Exception {
        onEdt(() -> {
            ViewLogSummaryAction.performAction();
            Map<String, String> rows = summary();
            assertEquals(files.toString(), rows.get("Files"));
            // Lines are counted across both files as one log: 12 from a.log plus 14 from b.log.
            assertEquals("26", rows.get("Lines"));
            assertEquals("2 records", rows.get("TickStatsRecord"));
            assertEquals("4 records", rows.get("GCRecord"));
            assertEquals("10.000 sec.", rows.get("Last event"));
            Context.lookup(DisplayTimeModel.class).setUnits(DisplayTimeModel.Units.MINUTES);
            // 10 s in minutes is 0.1667, shown as 0.167; a fresh read of the table shows it picks
            // up the unit change.
            assertEquals("0.167 min.", summary().get("Last event"));
            return null;
        });
    }

    @Test
    void chosenGraphPlotsItsRecordFieldsAndThePreviewShowsGraphZero() throws Exception {
        onEdt(() -> {
            GraphPreviewPanel preview = find(content(), GraphPreviewPanel.class).get(0);
            // The preview always titles its chart with the combo's first entry, whatever graph is
            // chosen.
            assertEquals(graphs().getItemAt(0), find(preview, ChartPanel.class).get(0).getChart().getTitle().getText());
            chooseGraph("TickStatsRecord");
            assertEquals("TickStatsRecord", chart().getTitle().getText());
            XYSeriesCollection counts = (XYSeriesCollection) chart().getXYPlot().getDataset(0);
            // The first totalTicks point sits at 8 s with 200 ticks; the second record's total is
            // 0.
            assertEquals(8.0, counts.getSeries("totalTicks").getX(0).doubleValue());
            assertEquals(200.0, counts.getSeries("totalTicks").getY(0).doubleValue());
            assertEquals(0.0, counts.getSeries("totalTicks").getY(1).doubleValue());
            return null;
        });
    }

    @Test
    void aRecordWithoutATimeIsLeftOutOfTheGraphsAndTheSummary() throws Exception {
        // The first TICKCLIENT line has no time decoration, while the second is stamped at 2 s.
        Path log = Files.writeString(dir.resolve("untimed.log"), "TICKCLIENTH Client Ticks Entries\nTICKCLIENT compiler 100 10\n[2.000s][info] TICKCLIENT jit 50 5\n");
        onEdt(() -> {
            Main.open(List.of(log), new long[1]);
            // The log view still lists all three lines, including the untimed one.
            assertEquals(3, find(content(), JTable.class).get(0).getRowCount());
            chooseGraph("TickClientRecord");
            // Only the stamped record reaches the series.
            assertEquals(1, ((XYSeriesCollection) chart().getXYPlot().getDataset(0)).getSeries("ticks").getItemCount());
            ViewLogSummaryAction.performAction();
            // The first event is the stamped record at 2 s, so the untimed record does not count
            // toward it.
            assertEquals("2.000 sec.", summary().get("First event"));
            return null;
        });
    }

    @Test
    void backAndForwardMoveThroughOpenedViewsUpToTheHistoryEdges() throws Exception {
        onEdt(() -> {
            JButton back = ViewsNavigationPanel.getGoBackButton();
            JButton forward = ViewsNavigationPanel.getGoForwardButton();
            // A graph and then the summary are opened after the initial log view, giving three
            // views in history.
            chooseGraph("ObjcreatRecord");
            ViewLogSummaryAction.performAction();
            assertTrue(back.isEnabled());
            assertFalse(forward.isEnabled());
            back.doClick();
            assertEquals("ObjcreatRecord", chart().getTitle().getText());
            assertTrue(forward.isEnabled());
            back.doClick();
            assertInstanceOf(LogViewPanel.class, content());
            forward.doClick();
            assertEquals("ObjcreatRecord", chart().getTitle().getText());
            forward.doClick();
            assertInstanceOf(LogSummaryPanel.class, content());
            assertFalse(forward.isEnabled());
            // Calling the action directly at the end of history is a no-op rather than an error.
            forward.getAction().actionPerformed(null);
            assertInstanceOf(LogSummaryPanel.class, content());

            // Each enabled back step pops one entry; back turns off with one entry left, the view
            // currently shown.
            int size = ViewsNavigationHistory.getInstance().getBackStackSize();
            while (back.isEnabled()) {
                back.doClick();
                size--;
            }
            assertEquals(1, size);
            assertEquals(1, ViewsNavigationHistory.getInstance().getBackStackSize());
            ContentPanel first = content();
            // With only that entry left, the direct action keeps the same panel instance.
            back.getAction().actionPerformed(null);
            assertSame(first, content());
            assertTrue(forward.isEnabled());
            // Opening a new view after going back drops the forward history.
            chooseGraph("GCRecord");
            assertFalse(forward.isEnabled());
            assertTrue(back.isEnabled());
            return null;
        });
    }

    @Test
    void exportWritesThePngOfTheActiveGraphWhereChosenAndIsDisabledWithoutAGraph() throws Exception {
        // The button is fetched and checked on the event thread, then returned for use outside it.
        AbstractButton export = onEdt(() -> {
            ViewLogSummaryAction.performAction();
            assertFalse(toolbarButton("Export Active Graph to PNG").isEnabled());
            chooseGraph("TickStatsRecord");
            return toolbarButton("Export Active Graph to PNG");
        });
        assertTrue(export.isEnabled());
        // The click opens a modal file chooser, so it is posted rather than run through onEdt,
        // which would wait on the dialog.
        SwingUtilities.invokeLater(export::doClick);
        await(() -> showingWith(JFileChooser.class) != null);
        onEdt(() -> {
            JFileChooser chooser = find(showingWith(JFileChooser.class), JFileChooser.class).get(0);
            // Chosen without an extension; the file checked below is chart.png, so .png is
            // appended.
            chooser.setSelectedFile(dir.resolve("chart").toFile());
            chooser.approveSelection();
            return null;
        });
        File png = dir.resolve("chart.png").toFile();
        // The file can exist before its bytes are written, so its length is awaited as well before
        // reading.
        await(png::exists);
        await(() -> png.length() > 0);
        BufferedImage image = ImageIO.read(png);
        assertTrue(image.getWidth() > 100);
    }

    @Test
    void copyPutsTheActiveChartImageOnTheClipboardAndIsDisabledWithoutAGraph() throws Exception {
        onEdt(() -> {
            // Seeding the clipboard with text means an image found later must come from this copy.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("before"), null);
            JMenuItem copy = null;
            // Searches every menu of the frame's menu bar for the item by its exact text, skipping
            // null entries.
            for (int i = 0; i < MainFrame.get().getJMenuBar().getMenuCount(); i++) {
                JMenu menu = MainFrame.get().getJMenuBar().getMenu(i);
                for (int j = 0; j < menu.getItemCount(); j++) {
                    if (menu.getItem(j) != null && "Copy selected chart to clipboard".equals(menu.getItem(j).getText())) {
                        copy = menu.getItem(j);
                    }
                }
            }
            ViewLogSummaryAction.performAction();
            assertFalse(copy.isEnabled());
            chooseGraph("HeapCommitRecord");
            copy.doClick();
            // The clipboard now offers an image flavor holding the rendered chart.
            BufferedImage image = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
            assertTrue(image.getWidth() > 100);
            return null;
        });
    }

    @Test
    void timeAdjustmentShiftsOneFileForLogGraphsAndSummaryAndNeedsTwoFiles() throws Exception {
        onEdt(() -> {
            assertTrue(toolbarButton("Adjust Logs Time").isEnabled());
            toolbarButton("Adjust Logs Time").doClick();
            List<JSpinner> shifts = find(content(), JSpinner.class);
            // The second spinner belongs to b.log: a 100 s shift moves its last event from 10 s to
            // 110 s and its first TickStats point from 8 s to 108 s.
            shifts.get(1).setValue(100.0);
            find(content(), JButton.class).stream().filter(b -> "Apply".equals(b.getText())).findFirst().get().doClick();
            assertEquals(110, Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class).getMaximum(TimeUnit.SECONDS));
            chooseGraph("TickStatsRecord");
            assertEquals(108.0, ((XYSeriesCollection) chart().getXYPlot().getDataset(0)).getSeries("totalTicks").getX(0).doubleValue());
            ViewLogSummaryAction.performAction();
            assertEquals("110.000 sec.", summary().get("Last event"));

            toolbarButton("Adjust Logs Time").doClick();
            // 0.5 s can only come from b.log moved ahead of a.log's 1.5 s, so the new -5 s shift
            // takes the place of the 100 s one instead of adding to it.
            find(content(), JSpinner.class).get(1).setValue(-5.0);
            find(content(), JButton.class).stream().filter(b -> "Apply".equals(b.getText())).findFirst().get().doClick();
            ViewLogSummaryAction.performAction();
            assertEquals("0.500 sec.", summary().get("First event")); // b.log's first record, before a.log's 1.5 s

            // With a single file there is nothing to adjust against, and the button turns off.
            Main.open(files.subList(0, 1), new long[1]);
            assertFalse(toolbarButton("Adjust Logs Time").isEnabled());
            return null;
        });
    }

    @Test
    void aUrlIsDownloadedWithProgressAndOpenedAFailingOneOpensNothingACancelledOneIsNotHanded() throws Exception {
        // Port 0 on loopback lets the system pick a free port, read back below for the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool keeps the blocked slow handler from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /missing.log answers 404; /slow.log declares twice the sample's length so progress
            // has a known total; length 0 sends the others chunked.
            exchange.sendResponseHeaders(path.equals("/missing.log") ? 404 : 200, path.equals("/slow.log") ? sample.length * 2L : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!path.equals("/missing.log")) {
                    out.write(sample);
                }
                if (path.equals("/slow.log")) {
                    out.flush();
                    // Holds the second half until released, so progress stays at exactly one
                    // sample length meanwhile.
                    release.await();
                    out.write(sample);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The downloaded file keeps the URL's last path segment as its name, which is what the
        // wait checks.
        Main.main(new String[]{base + "/dir/gc.log"});
        await(() -> Context.lookup(LogFilesModel.class).getLogFiles().get(0).getFileName().toString().equals("gc.log"));
        Path downloaded = onEdt(() -> Context.lookup(LogFilesModel.class).getLogFiles().get(0));
        assertEquals(new String(sample), Files.readString(downloaded));
        // 26 rows means the whole sample was downloaded and opened.
        await(() -> content() instanceof LogViewPanel && find(content(), JTable.class).get(0).getRowCount() == 26);

        LogModel opened = onEdt(() -> Context.lookup(LogModel.class));
        // A 404 shows an error dialog and leaves the opened log model in place.
        Main.main(new String[]{base + "/missing.log"});
        await(() -> showingWith(JOptionPane.class) != null);
        onEdt(() -> {
            Window error = showingWith(JOptionPane.class);
            assertTrue(find(error, JOptionPane.class).get(0).getMessage().toString().startsWith("Download failed"));
            error.dispose();
            return null;
        });
        assertSame(opened, onEdt(() -> Context.lookup(LogModel.class)));

        AtomicBoolean handed = new AtomicBoolean();
        // SwingWorker runs done() a timer tick later: the failed download's window may still be showing
        await(() -> List.of(Window.getWindows()).stream().noneMatch(w -> w instanceof ProgressBar && w.isShowing()));
        onEdt(() -> {
            // The callback records whether a finished download is handed on to be opened.
            DownloadSupport.download(URI.create(base + "/slow.log"), file -> handed.set(true));
            return null;
        });
        await(() -> List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof ProgressBar && w.isShowing()));
        ProgressBar progress = (ProgressBar) onEdt(() -> List.of(Window.getWindows()).stream().filter(w -> w instanceof ProgressBar && w.isShowing()).findFirst().get());
        // Waiting until the first half has arrived ensures the cancel happens mid-transfer.
        await(() -> progress.getProgressModel().getValue() == sample.length);
        onEdt(() -> {
            // The progress window's first button is clicked to cancel the transfer.
            find(progress, JButton.class).get(0).doClick();
            return null;
        });
        // Releasing the server lets its handler thread finish.
        release.countDown();
        await(() -> !progress.isDisplayable());
        // An empty round trip on the event thread runs any callbacks already queued before handed
        // is read.
        onEdt(() -> null);
        assertFalse(handed.get());
    }
}
