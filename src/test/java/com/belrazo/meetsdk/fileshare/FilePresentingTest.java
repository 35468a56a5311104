package com.belrazo.meetsdk.fileshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.am.svg.SvgElement;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.UnknownPageContainer;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.pdf.PdfPageContainer;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.AnnotationToolProvider;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.SessionTestBase;
import com.belrazo.meetsdk.share.SharingPageFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * File presenting and annotation on a presented page, driven the way an app drives them:
 * the provider from MxSession.joinFilePresenting, its fragment hosted in an Activity. The other
 * participant is a Peer client of the same core store, which sees what the presenter shares.
 */
public class FilePresentingTest extends SessionTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> stopped = new ArrayList<>();
    private final List<ActivityController<FragmentActivity>> activities = new ArrayList<>();
    private Peer bob;

    /** Closes the app's Activities before the session is quit, as an app does. */
    @After
    public void closeActivities() {
        for (ActivityController<FragmentActivity> activity : activities) {
            activity.pause().stop().destroy();
        }
        idle();
    }

    @Test
    public void presentsFilesAndWhiteboardThatTheOtherParticipantSees() throws Exception {
        hostSession();
        bob = new Peer("bob", session.getSessionId());
        FilePresentingProvider provider = joinFilePresenting();
        SharingPageFragment fragment = show(provider);

        add(provider, png(40, 30));
        assertTrue(shownContainer(fragment) instanceof ImagePageContainer);
        BitmapDrawable image = (BitmapDrawable) background(fragment).getDrawable();
        assertEquals(40, image.getBitmap().getWidth());

        add(provider, pdf(300, 400, 600, 200));
        assertTrue(shownContainer(fragment) instanceof PdfPageContainer);
        assertNotNull(background(fragment).getDrawable());
        // The presenter turns to the PDF's second page in the pager: it becomes the shared page.
        pagerOf(fragment).setCurrentItem(2);
        idle();
        assertEquals(adapter(fragment).getPage(2).getId(), bobBoard("page_share_sharing_page"));
        // It is drawn in its own size, 600x200, not the first page's.
        Bitmap second = ((BitmapDrawable) background(fragment).getDrawable()).getBitmap();
        assertEquals(3.0, second.getWidth() / (double) second.getHeight(), 0.05);

        add(provider, textFile("notes.txt"));
        PageContainer unknown = shownContainer(fragment);
        assertTrue(unknown instanceof UnknownPageContainer);
        assertEquals("notes.txt", ((TextView) unknown.findViewById(R.id.tv_file_name)).getText().toString());

        addWhiteBoard(provider);
        assertTrue(shownContainer(fragment) instanceof ImagePageContainer);

        // The pager shows every page in order, on the page shared last.
        List<EntityBase> pages = adapter(fragment).getPages();
        assertEquals("[10, 50, 50, 1, 0]", types(pages));
        assertEquals(4, pagerOf(fragment).getCurrentItem());
        // The other participant sees the same files and pages, and the whiteboard as shared page.
        JsonResponseData files = bob.board("RETRIEVE_LIST", "property", "files").getDatas();
        List<String> pageIds = new ArrayList<>();
        for (JsonResponseData file : files.datasWithKey("files")) {
            for (JsonResponseData page : file.datasWithKey("pages")) {
                pageIds.add(page.stringValueWithKey("id"));
            }
        }
        assertEquals(ids(pages), pageIds);
        assertEquals(pages.get(4).getId(), bobBoard("page_share_sharing_page"));

        Result<Void> quit = new Result<>();
        provider.quitShare(quit);
        idle();
        quit.get();
        assertEquals("false", bobBoard("page_share_is_started"));

        provider = joinFilePresenting();
        Result<Void> ended = new Result<>();
        provider.forceEndShare(ended);
        idle();
        ended.get();
        assertEquals(0, bob.board("RETRIEVE_LIST", "property", "files").getDatas().datasWithKey("files").size());
        assertEquals("[]", types(adapter(fragment).getPages()));
        bob.leave();
    }

    @Test
    public void drawsOnTheShownPageForTheOtherParticipantAndUndoes() throws Exception {
        hostSession();
        bob = new Peer("bob", session.getSessionId());
        FilePresentingProvider provider = joinFilePresenting();
        SharingPageFragment fragment = show(provider);
        addWhiteBoard(provider);
        String page = bobBoard("page_share_sharing_page");

        AnnotationToolProvider tools = provider.getToolProvider();
        tools.setAnnotationType(AnnotationToolProvider.MxAnnotationType.Handwriting);
        stroke(fragment);
        assertTrue(tools.canUndo());
        List<String> saved = bobElements(page);
        assertEquals(1, saved.size());
        assertTrue(bob.sdk.getPropertyStringValue(bob.boardId, saved.get(0), "svg_tag").startsWith("<path d=\"M"));

        tools.undo();
        idle();
        assertEquals(0, bobElements(page).size());
        assertFalse(tools.canUndo());
        assertTrue(tools.canRedo());
        tools.redo();
        idle();
        saved = bobElements(page);
        assertEquals(1, saved.size());

        tools.setAnnotationType(AnnotationToolProvider.MxAnnotationType.None);
        idle();
        assertEquals(saved, shownElements(fragment));
        bob.leave();
    }

    @Test
    public void followsThePagesAndAnnotationsAnotherPresenterShares() throws Exception {
        hostSession();
        bob = new Peer("bob", session.getSessionId());
        bob.board("SET_PRESENTER", "roster_id", bobBoard("myself_roster"));
        String first = bobSharesWhiteboard();
        idle();
        assertTrue(events.lines.toString(), events.lines.contains("started:FilePresenting"));

        FilePresentingProvider provider = joinFilePresenting();
        SharingPageFragment fragment = show(provider);
        assertEquals(first, fragment.getPrimaryFragment().getPage().getId());
        AnnotationToolProvider tools = provider.getToolProvider();
        tools.setAnnotationType(AnnotationToolProvider.MxAnnotationType.Handwriting);

        String second = bobSharesWhiteboard();
        idle();
        assertEquals(second, fragment.getPrimaryFragment().getPage().getId());
        // A page switch ends annotating, so a tool never carries over to another page.
        assertEquals(AnnotationToolProvider.MxAnnotationType.None, tools.getTool());

        JsonRequest create = bob.request("CREATE_PAGE_ELEMENT", bob.boardId, "type", 0,
                "svg_tag", "<path d=\"M100,100 L700,500\" style=\"fill:none;stroke:rgb(0,0,255);stroke-width:9;\" />");
        create.setItemId(second);
        String element = bob.send(create).getDatas().stringValueWithKey("item_id");
        idle();
        assertEquals(Collections.singletonList(element), shownElements(fragment));

        bob.board("STOP_PAGE_SHARING");
        idle();
        assertEquals(Collections.singletonList("stopped"), stopped);
        Result<Void> add = new Result<>();
        provider.addWhiteBoard(800, 600, add);
        assertEquals(260, add.errorCode());
        bob.leave();
    }

    @Test
    public void keepsPresentingWhenItsViewsAreDetachedAndRebuilt() throws Exception {
        hostSession();
        bob = new Peer("bob", session.getSessionId());
        FilePresentingProvider provider = joinFilePresenting();
        // The tools can be pressed before the app shows the fragment.
        provider.getToolProvider().deleteSelectedElement();
        SharingPageFragment fragment = show(provider);
        add(provider, pdf(300, 400));

        // The fragment's views leave the window and come back, as when the app hides the panel.
        ViewGroup root = (ViewGroup) fragment.getView().getParent();
        root.removeView(fragment.getView());
        root.addView(fragment.getView());
        idle();
        add(provider, png(40, 30));
        assertEquals("[50, 10]", types(adapter(fragment).getPages()));

        // The fragment's view is rebuilt: a page turn still reaches the other participant.
        fragment.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        idle();
        pagerOf(fragment).setCurrentItem(0);
        idle();
        assertEquals(adapter(fragment).getPage(0).getId(), bobBoard("page_share_sharing_page"));
        bob.leave();
    }

    @Test
    public void refusesCallsOutsideFilePresenting() throws Exception {
        hostSession();
        FilePresentingProvider provider = joinFilePresenting();
        Result<FilePresentingProvider> again = new Result<>();
        session.joinFilePresenting(p -> { }, again);
        assertEquals(769, again.errorCode());

        // With no page shown, a chosen tool falls back to None.
        show(provider);
        AnnotationToolProvider tools = provider.getToolProvider();
        tools.setAnnotationType(AnnotationToolProvider.MxAnnotationType.Handwriting);
        assertEquals(AnnotationToolProvider.MxAnnotationType.None, tools.getTool());

        Result<Void> missing = new Result<>();
        provider.addFile(new File(tmp.getRoot(), "missing.png").getPath(), missing);
        assertEquals(771, missing.errorCode());
        Result<Void> empty = new Result<>();
        provider.addFile("", empty);
        assertEquals(2, empty.errorCode());

        Result<Void> quit = new Result<>();
        provider.quitShare(quit);
        idle();
        quit.get();
        Result<Void> add = new Result<>();
        provider.addFile(png(4, 4).getPath(), add);
        assertEquals(260, add.errorCode());
        Result<Void> end = new Result<>();
        provider.forceEndShare(end);
        assertEquals(260, end.errorCode());
        assertNull(provider.createFilePresentingFragment());
        assertNull(provider.getToolProvider());
        // A new join is allowed once the old one ended.
        joinFilePresenting();
    }

    // ---------------------------------------------------------------------------------------------

    private FilePresentingProvider joinFilePresenting() throws Exception {
        Result<FilePresentingProvider> joined = new Result<>();
        session.joinFilePresenting(p -> stopped.add("stopped"), joined);
        idle();
        return joined.get();
    }

    /** Hosts the provider's fragment in an Activity, as an app does. */
    private SharingPageFragment show(FilePresentingProvider provider) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activities.add(controller);
        FragmentActivity activity = controller.get();
        Fragment fragment = provider.createFilePresentingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return (SharingPageFragment) fragment;
    }

    private void addWhiteBoard(FilePresentingProvider provider) {
        Result<Void> whiteboard = new Result<>();
        provider.addWhiteBoard(800, 600, whiteboard);
        idle();
        whiteboard.get();
    }

    /** A pen stroke across the middle of the shown page, as touches on the Activity's window. */
    private static void stroke(SharingPageFragment fragment) {
        View page = shownContainer(fragment);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        float x = at[0] + page.getWidth() / 2f - 30;
        float y = at[1] + page.getHeight() / 2f - 20;
        View window = fragment.getActivity().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * 10, y + i * 8, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + 50, y + 40, 0));
        idle();
    }

    /** bob creates a whiteboard and shares its page; returns the page id. */
    private String bobSharesWhiteboard() {
        JsonResponseData created = bob.board("CREATE_FILE", "type", "whiteboard", "width", 800L, "height", 600L).getDatas();
        String page = created.datasWithKey("file_id").get(1).stringValueWithKey("item_id");
        bob.board("SWITCH_PAGE", "page_id", page);
        return page;
    }

    /** The ids of the elements the shown page's annotation view draws, after one frame. */
    private static List<String> shownElements(SharingPageFragment fragment) {
        AnnotationView annotation = (AnnotationView) shownContainer(fragment).findViewById(R.id.annotation_view);
        annotation.draw(new Canvas(Bitmap.createBitmap(annotation.getWidth(), annotation.getHeight(), Bitmap.Config.ARGB_8888)));
        SvgLayer svg = (SvgLayer) annotation.getChildAt(1);
        List<String> ids = new ArrayList<>();
        for (SvgElement e : svg.selectElementsByRect(new RectF(0, 0, annotation.getWidth(), annotation.getHeight()), ShapeDrawStyle.Select)) {
            ids.add(e.getUniqueId());
        }
        return ids;
    }

    /** The ids of the page's elements, as the other participant lists them. */
    private List<String> bobElements(String pageId) {
        JsonRequest list = bob.request("RETRIEVE_LIST", bob.boardId, "property", "elements");
        list.setItemId(pageId);
        List<String> ids = new ArrayList<>();
        for (JsonResponseData element : bob.send(list).getDatas().datasWithKey("elements")) {
            ids.add(element.stringValueWithKey("id"));
        }
        return ids;
    }

    private void add(FilePresentingProvider provider, File file) {
        Result<Void> added = new Result<>();
        provider.addFile(file.getPath(), added);
        idle();
        added.get();
    }

    private String bobBoard(String key) {
        return bob.sdk.getPropertyStringValue(bob.boardId, "", key);
    }

    private static android.support.v4.view.ViewPager pagerOf(SharingPageFragment fragment) {
        return (android.support.v4.view.ViewPager) fragment.getView().findViewById(R.id.pager);
    }

    private static CorePagerAdapter adapter(SharingPageFragment fragment) {
        return (CorePagerAdapter) pagerOf(fragment).getAdapter();
    }

    /** The page container of the page the pager shows. */
    private static PageContainer shownContainer(SharingPageFragment fragment) {
        return (PageContainer) ((ViewGroup) fragment.getPrimaryFragment().getView()).getChildAt(0);
    }

    private static ImageView background(SharingPageFragment fragment) {
        AnnotationView annotation = (AnnotationView) shownContainer(fragment).findViewById(R.id.annotation_view);
        return (ImageView) annotation.getChildAt(0);
    }

    private static String types(List<EntityBase> pages) {
        List<Integer> types = new ArrayList<>();
        for (EntityBase page : pages) {
            types.add(((BinderPage) page).getType());
        }
        return types.toString();
    }

    private static List<String> ids(List<EntityBase> pages) {
        List<String> ids = new ArrayList<>();
        for (EntityBase page : pages) {
            ids.add(page.getId());
        }
        return ids;
    }

    private File png(int w, int h) throws Exception {
        File f = tmp.newFile("picture.png");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    private File textFile(String name) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write("meeting notes\n".getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** A minimal valid PDF with a page of each given width and height (xref offsets computed). */
    private File pdf(int... sizes) throws Exception {
        int pages = sizes.length / 2;
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + sizes[2 * i] + " " + sizes[2 * i + 1] + "] >>");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        File f = tmp.newFile("slides.pdf");
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        return f;
    }
}
