/*
 * Keeps one shared, eagerly built set of annotation drawing settings: the chosen tool, stroke
 * color and width, highlight color and weight, text font, and an editing flag. The constructor
 * calls reset, so defaults are in place before anyone reads them. Setting the stroke color or
 * width also writes the same value into the highlight color or weight. A later highlight setter
 * can override it, which is why the order of steps in reset matters.
 */
package com.belrazo.binder.ui.annotation.model;

public class AnnotationDataMgr {

    /**
     * reset uses index 3 for the stroke color, 2 for the highlight color and 6 for the font color.
     */
    public static final int[] COLORS =
            new int[] { -14671840, -13421722, -65536, -16750882, -26368, -16724992, -256 };
    public static final int DEFAULTANNOTATION_POINTSSIZE = 4;
    public static final int DEFAULTANNOTATION_HIGHLIGHTSIZE = 9;
    public static final String DEFAULTANNOTATION_TEXTFONTNAME = "SANS_SERIF";
    public static final int DEFAULTANNOTATION_TEXTFONTSIZE = 19;
    /**
     * Built when the class is first loaded, so getInstance always returns this one object.
     */
    private static AnnotationDataMgr instance = new AnnotationDataMgr();
    /**
     * None marks no active tool, which is what isActive tests.
     */
    private ShapeDrawStyle currentlySelectedTool = ShapeDrawStyle.None;
    private int currentlySelectedColor, strokeWidth, highlightColor, highlightWeight, fontSize, fontColor;
    private String fontFamily;
    private boolean editing = false;

    private AnnotationDataMgr() {
        reset();
    }

    public static AnnotationDataMgr getInstance() {
        return instance;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
    }

    public int getHighlightWeight() {
        return highlightWeight;
    }

    public void setHighlightWeight(int weight) {
        highlightWeight = weight;
    }

    public void setFontFamily(String family) {
        fontFamily = family;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public ShapeDrawStyle getCurrentlySelectedTool() {
        return currentlySelectedTool;
    }

    /**
     * True only for ArrowLine, Line, Rect and Ellipse; None and every other style give false.
     */
    public boolean isArrowGroupSelected() {
        return (currentlySelectedTool == ShapeDrawStyle.ArrowLine
                || currentlySelectedTool == ShapeDrawStyle.Line
                || currentlySelectedTool == ShapeDrawStyle.Rect
                || currentlySelectedTool == ShapeDrawStyle.Ellipse);
    }

    public void setCurrentlySelectedTool(ShapeDrawStyle tool) {
        ShapeDrawStyle old_tool = currentlySelectedTool;
        currentlySelectedTool = tool;
    }

    public boolean isActive() {
        return currentlySelectedTool != ShapeDrawStyle.None;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int width) {
        setStrokeWidth(width, true);
    }

    /**
     * Width 7 sets both strokeWidth and highlightWeight to 7.
     */
    public void setStrokeWidth(int width, boolean needNotify) {
        setHighlightWeight(width);
        strokeWidth = width;
    }

    public int getCurrentlySelectedColor() {
        return currentlySelectedColor;
    }

    public void setCurrentlySelectedColor(int color) {
        setCurrentlySelectedColor(color, true);
    }

    /**
     * The stroke color is copied into highlightColor as well, so the two match until
     * setHighlightColor is called.
     */
    public void setCurrentlySelectedColor(int color, boolean needNotify) {
        setHighlightColor(color);
        currentlySelectedColor = color;
    }

    /**
     * Order matters here: the stroke calls copy COLORS[3] and width 4 into the highlight fields,
     * and the next highlight calls replace them with COLORS[2] and 9. Swapping them would leave
     * the highlight equal to the stroke settings.
     */
    public void reset() {
        setStrokeWidth(DEFAULTANNOTATION_POINTSSIZE);
        setCurrentlySelectedTool(ShapeDrawStyle.None);
        setCurrentlySelectedColor(COLORS[3]);
        setHighlightColor(COLORS[2]);
        setHighlightWeight(DEFAULTANNOTATION_HIGHLIGHTSIZE);
        setFontFamily(DEFAULTANNOTATION_TEXTFONTNAME);
        setFontSize(DEFAULTANNOTATION_TEXTFONTSIZE);
        setFontColor(COLORS[6]);
        editing = false;
    }

    /**
     * The editing flag is separate from the tool choice and is cleared only by reset or by this
     * setter.
     */
    public void setEditing(boolean isEditing) {
        editing = isEditing;
    }

    public boolean isEditing() {
        return editing;
    }
}
