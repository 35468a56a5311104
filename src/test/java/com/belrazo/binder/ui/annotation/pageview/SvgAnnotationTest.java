package com.belrazo.binder.ui.annotation.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgArrowLineElement;
import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgEllipseElement;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgLineElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgPathSegCurveToCubic;
import com.am.svg.SvgPathSegLineTo;
import com.am.svg.SvgPathSegMoveTo;
import com.am.svg.SvgRectElement;
import com.am.svg.SvgSignatureElement;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Annotation on a presented page: elements are written as SVG tags to the model, tags from
 * the model are parsed and drawn on the page, touches with a tool make elements, and undo/redo.
 */
@RunWith(RobolectricTestRunner.class)
public class SvgAnnotationTest {

    private static final int PAGE = 400;
    private static final String SIGNATURE = "/sdcard/sign/signature_alice.png";

    /** What the view sent to the model, in order: "create:<id>:<type>:<tag>", "delete:<id>", ... */
    private final List<String> model = new ArrayList<>();
    private final List<String> ids = new ArrayList<>();
    private AnnotationView view;
    private SvgLayer svgLayer;

    @Before
    public void setUp() {
        UndoRedoManager.getInstance().reset();
        view = new AnnotationView(RuntimeEnvironment.getApplication());
        view.setPageSize(PAGE, PAGE);
        view.setPageControl(pageControl());
        view.setModelCallback(new ModelCallback() {
            @Override
            public void createElement(String id, String svgTag, int elementType, List<String> names, List<String> paths) {
                model.add("create:" + id + ":" + elementType + ":" + svgTag);
                ids.add(id);
            }

            @Override
            public void updateElement(String id, String svgTag, List<String> names, List<String> paths) {
                model.add("update:" + svgTag);
            }

            @Override
            public void deleteElement(String id) {
                model.add("delete:" + id);
            }

            @Override
            public void getResourcePath(String id, String name, Interactor.Callback<String> callback) {
                callback.onError(404, "no file");
            }
        });
        // The page fills the view, so page and view coordinates are the same.
        view.measure(View.MeasureSpec.makeMeasureSpec(PAGE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(PAGE, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, PAGE, PAGE);
        view.showBackground(Bitmap.createBitmap(PAGE, PAGE, Bitmap.Config.ARGB_8888));
        svgLayer = (SvgLayer) view.getChildAt(1);
    }

    @After
    public void tearDown() {
        view.stopAnnotation();
    }

    @Test
    public void everyElementKindIsShownAgainFromItsTag() {
        List<SvgElement> sent = new ArrayList<>();

        SvgLineElement line = new SvgLineElement();
        line.setX1(10); line.setY1(20); line.setX2(110); line.setY2(60);
        sent.add(styled(line, Color.RED, null));

        SvgArrowLineElement arrow = new SvgArrowLineElement();
        arrow.mFirstPoint = new PointF(10, 100);
        arrow.mLastPoint = new PointF(190, 100);
        sent.add(styled(arrow, Color.BLUE, Color.BLUE));

        SvgRectElement rect = new SvgRectElement();
        rect.setX(20); rect.setY(130); rect.setWidth(80); rect.setHeight(40);
        sent.add(styled(rect, Color.GREEN, Color.YELLOW));

        SvgEllipseElement ellipse = new SvgEllipseElement();
        ellipse.setCx(300); ellipse.setCy(60); ellipse.setRx(40); ellipse.setRy(20);
        sent.add(styled(ellipse, Color.BLACK, null));

        SvgPathElement path = new SvgPathElement();
        path.addSegment(new SvgPathSegMoveTo(200, 200));
        path.addSegment(new SvgPathSegCurveToCubic(260, 240, 210, 180, 240, 260));
        path.addSegment(new SvgPathSegLineTo(280, 220));
        sent.add(styled(path, Color.MAGENTA, null));

        SVGTextareaElement text = new SVGTextareaElement();
        text.setX(20); text.setY(300); text.setWidth(150); text.setHeight(30);
        text.setWeight(18);
        text.setContents("a < b & \"c\"");
        sent.add(styled(text, Color.RED, Color.BLACK));

        SvgImageElement image = new SvgImageElement();
        image.setX(220); image.setY(300); image.setWidth(60); image.setHeight(40);
        image.setRotation(90);
        image.setCenterPt(new PointF(250, 320));
        image.setHref("photo.png");
        sent.add(image);

        SvgSignatureElement signature = new SvgSignatureElement();
        signature.setX(300); signature.setY(340); signature.setWidth(80); signature.setHeight(40);
        signature.setCenterPt(new PointF(340, 360));
        signature.setHref("signature_alice.png");
        sent.add(signature);

        BubbleTagData bubbleData = new BubbleTagData(true);
        bubbleData.mText = "hi";
        bubbleData.mFontSize = 20;
        bubbleData.mFontColor = Color.BLACK;
        bubbleData.genNewID();
        SvgAudioBubbleElement bubble = new SvgAudioBubbleElement();
        bubble.setId(bubbleData.mId);
        bubble.updateImagePath("/cache/audio_bubble_1.png", new PointF(100, 200), 64, 48);
        bubble.updateTextString(bubbleData, new PointF(132, 224), 60, 40);
        bubble.updateAudioPath("/cache/voice_1.m4a");
        sent.add(bubble);

        // Another participant's elements arrive as tags from the model, and the page is drawn.
        for (int i = 0; i < sent.size(); i++) {
            SvgElement e = sent.get(i);
            view.addSvg("e" + i, e.getElementType(), e.tagGenerate());
        }
        view.draw(new Canvas(Bitmap.createBitmap(PAGE, PAGE, Bitmap.Config.ARGB_8888)));

        List<SvgElement> shown = svgLayer.selectElementsByRect(new RectF(0, 0, PAGE, PAGE), ShapeDrawStyle.Select);
        assertEquals(sent.size(), shown.size());
        for (int i = 0; i < sent.size(); i++) {
            SvgElement e = sent.get(i);
            SvgElement back = shown.get(i);
            assertEquals("e" + i, back.getUniqueId());
            assertEquals(e.getClass(), back.getClass());
            assertEquals(e.tagGenerate(), back.tagGenerate());
        }
        // The arrow's tail comes back where it was drawn (it is rebuilt from the outline).
        assertEquals(new PointF(10, 100), ((SvgArrowLineElement) shown.get(1)).mFirstPoint);
        assertEquals("a < b & \"c\"", ((SVGTextareaElement) shown.get(5)).getContents());
        assertTrue(((SvgAudioBubbleElement) shown.get(8)).getBubbleTagData().mIsBubble);
    }

    @Test
    public void aZoomedPageScalesPolylinesLikePolygons() {
        view.addSvg("polyline", 0, "<polyline points=\"10,10 50,30 90,10\" style=\"stroke-width:2\"/>");
        view.addSvg("polygon", 0, "<polygon points=\"10,60 50,80 90,60\" style=\"stroke-width:2\"/>");
        ((BackgroundLayer) view.getChildAt(0)).scaleTo(2, 0, 0, 2);
        view.draw(new Canvas(Bitmap.createBitmap(PAGE, PAGE, Bitmap.Config.ARGB_8888)));

        List<SvgElement> shown = svgLayer.selectElementsByRect(new RectF(0, 0, PAGE, PAGE), ShapeDrawStyle.Select);
        assertEquals(2, shown.size());
        assertEquals(160, shown.get(1).getBounds().width(), 0.01f);
        assertEquals(160, shown.get(0).getBounds().width(), 0.01f);
    }

    @Test
    public void touchesWithPenAndShapeToolMakeElements() {
        view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Points);
        stroke(10, 10, 50, 60, 90, 90);
        view.setShapeDrawTool(ShapeDrawStyle.Rect);
        stroke(200, 100, 250, 150, 300, 180);
        view.setShapeDrawTool(ShapeDrawStyle.ArrowLine);
        stroke(20, 300, 100, 300, 200, 300);

        assertEquals(3, model.size());
        assertTrue(model.get(0), model.get(0).startsWith("create:" + ids.get(0) + ":0:<path d=\"M10,10 L50,60 L90,90 "));
        assertTrue(model.get(1), model.get(1).matches("create:" + ids.get(1) + ":0:<rect x=\"200\" y=\"100\" +width=\"100\" height=\"80\".*"));
        assertTrue(model.get(2), model.get(2).startsWith("create:" + ids.get(2) + ":10:<path d=\"M20,303 "));
    }

    @Test
    public void undoAndRedoOfDrawingAndErasing() {
        view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Points);
        stroke(10, 10, 50, 60, 90, 90);
        String created = model.get(0);
        String id = ids.get(0);

        view.undo();
        view.redo();
        assertEquals(3, model.size());
        assertEquals("delete:" + id, model.get(1));
        assertEquals(created, model.get(2));

        // The page is drawn, the eraser touches the stroke, and undo brings it back.
        view.draw(new Canvas(Bitmap.createBitmap(PAGE, PAGE, Bitmap.Config.ARGB_8888)));
        view.setShapeDrawTool(ShapeDrawStyle.Eraser);
        view.handleTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 60));
        view.handleTouchEvent(event(MotionEvent.ACTION_UP, 50, 60));
        view.undo();
        assertEquals(5, model.size());
        assertEquals("delete:" + id, model.get(3));
        assertEquals(created, model.get(4));
    }

    @Test
    public void undoRestoresAMultiSelectDeleteAndANewEditDropsRedo() {
        view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Points);
        stroke(10, 10, 50, 60, 90, 90);
        stroke(200, 200, 250, 260, 290, 290);
        view.draw(new Canvas(Bitmap.createBitmap(PAGE, PAGE, Bitmap.Config.ARGB_8888)));

        // A selection box around both strokes, then delete: undo brings both back, shown.
        view.setShapeDrawTool(ShapeDrawStyle.Select);
        stroke(1, 1, 200, 200, PAGE - 1, PAGE - 1);
        view.deleteSelectedElement();
        assertEquals("[delete:" + ids.get(0) + ", delete:" + ids.get(1) + "]", model.subList(2, 4).toString());
        view.undo();
        assertEquals(6, model.size());
        assertTrue(model.get(4), model.get(4).startsWith("create:"));
        assertTrue(model.get(5), model.get(5).startsWith("create:"));
        view.draw(new Canvas(Bitmap.createBitmap(PAGE, PAGE, Bitmap.Config.ARGB_8888)));
        assertEquals(2, svgLayer.selectElementsByRect(new RectF(0, 0, PAGE, PAGE), ShapeDrawStyle.Select).size());

        // After an undo, a new stroke ends the redo history.
        view.setShapeDrawTool(ShapeDrawStyle.Points);
        stroke(10, 300, 50, 320, 90, 350);
        view.undo();
        stroke(300, 10, 320, 50, 350, 90);
        assertFalse(UndoRedoManager.getInstance().canRedo());
    }

    private void stroke(float x0, float y0, float x1, float y1, float x2, float y2) {
        view.handleTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y0));
        view.handleTouchEvent(event(MotionEvent.ACTION_MOVE, x1, y1));
        view.handleTouchEvent(event(MotionEvent.ACTION_UP, x2, y2));
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private static SvgElement styled(SvgElement e, Integer stroke, Integer fill) {
        e.setStrokeColor(stroke);
        e.setFillColor(fill);
        e.setStrokeWidth(3);
        e.generatePath();
        return e;
    }

    private static IPageControl pageControl() {
        return (IPageControl) Proxy.newProxyInstance(IPageControl.class.getClassLoader(),
                new Class<?>[] {IPageControl.class},
                (proxy, method, args) -> "getSignaturePath".equals(method.getName()) ? SIGNATURE : null);
    }
}
