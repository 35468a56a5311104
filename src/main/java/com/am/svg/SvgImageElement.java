/*
 * Models an SVG image as a box (x, y, width, height) turned by a whole-degree rotation about
 * centerPt, with href naming the resource and localLink holding its resolved file path. translate,
 * scale, scaleWithFixedCenter and rotate each change the box, then call updateCenter and
 * generatePath, which keeps centerPt and the outline path in step; the plain setters update
 * neither. Drawing resolves localLink from a page element when the file is missing, decodes the
 * bitmap or reuses cachedBitmap, and draws it rotated about centerPt. tagGenerate writes the same
 * fields back out as an image tag.
 */
package com.am.svg;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SvgImageElement extends SvgElement {

    private float x;
    private float y;
    private float width;
    private float height;
    /**
     * Angle in degrees, used by Matrix.postRotate, Canvas.rotate and the SVG rotate() transform.
     */
    private int  rotation;
    /**
     * Pivot for rotation when drawing and serializing; only updateCenter and setCenterPt change
     * it.
     */
    private PointF centerPt = new PointF();
    private String href;

	private String localLink;

    /**
     * Holds a decoded bitmap between draws only while large-resource caching is on; it is recycled
     * when caching is switched off.
     */
    private Bitmap cachedBitmap = null;
    private Paint fillPaint = new Paint();

    /**
     * fillPaint is the paint passed to drawBitmap for every draw.
     */
    public SvgImageElement() {
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void copyWithElement(SvgElement o) {
        super.copyWithElement(o);
        // The cast throws ClassCastException unless o is an SvgImageElement. centerPt is copied
        // from o, so updateCenter on either element moves only that element's center.
        SvgImageElement tmp  = (SvgImageElement)o;
        this.x = tmp.x;
        this.y = tmp.y;
        this.width = tmp.width;
        this.height = tmp.height;
        this.rotation = tmp.rotation;
        this.centerPt = tmp.centerPt == null ? null : new PointF(tmp.centerPt.x, tmp.centerPt.y);
        this.href = tmp.href;
	    this.localLink = tmp.localLink;
    }

    @Override
    public Type getType() {
        return Type.svgImage;
    }

    /**
     * @return the x
     */
    public float getX() {
        return x;
    }

    /**
     * @param x
     *            the x to set
     */
    public void setX(float x) {
        this.x = x;
    }

    /**
     * @return the y
     */
    public float getY() {
        return y;
    }

    /**
     * @param y
     *            the y to set
     */
    public void setY(float y) {
        this.y = y;
    }

    /**
     * @return the width
     */
    public float getWidth() {
        return width;
    }

    /**
     * @param width
     *            the width to set
     */
    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * @return the height
     */
    public float getHeight() {
        return height;
    }

    /**
     * @param height
     *            the height to set
     */
    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * @return the rotation
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * @param rotation
     *            the rotation to set
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public PointF getCenterPt() {
        return centerPt;
    }

    public void setCenterPt(PointF centerPt) {
        this.centerPt = centerPt;
    }

    /**
     * @return the href
     */
    public String getHref() {
        return href;
    }

    /**
     * @param href
     *            the href to set
     */
    public void setHref(String href) {
        this.href = href;
    }

    public String getLocalLink() {
        return localLink;
    }

    public void setLocalLink(String localLink) {
        this.localLink = localLink;
    }

    @Override
    public boolean hasResource() {
        return true;
    }

    @Override
    public boolean getResources(ArrayList<String> oNames, ArrayList<String> oPaths) {
        if (oNames == null || oPaths == null) {
            return false;
        }
        if (localLink == null || href == null) {
            return false;
        }
        File f = new File(localLink);
        if (f.exists()) {
            oNames.add(href);
            oPaths.add(localLink);
        }
        return true;
    }

    @Override
    public boolean loadResources(BinderPageElement pageElement) {
        if (href == null || pageElement == null) {
            return false;
        }
        localLink = pageElement.getResourcePath(href);
        return !TextUtils.isEmpty(localLink);
    }

    @Override
    public void translate(float x, float y) {
        this.x += x;
        this.y += y;
        updateCenter();
        generatePath();
    }

    @Override
    public String otherSVGAttributeString() {
        if (otherAttributes == null || otherAttributes.size() == 0)
            return "";
        otherAttributes.remove("x");
        otherAttributes.remove("y");
        otherAttributes.remove("width");
        otherAttributes.remove("height");
        otherAttributes.remove("preserveAspectRatio");
        otherAttributes.remove("transform");
        otherAttributes.remove("xlink:href");
        if (otherAttributes.size() == 0) {
            return "";
        }
        Boolean bFirstOne = true;
        StringBuffer buffer = new StringBuffer();
        for (Iterator iter = otherAttributes.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Object key = entry.getKey();
            Object val = entry.getValue();
            String value = (String) val;
            if (bFirstOne) {
                bFirstOne = false;
                buffer.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            } else {
                buffer.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }
        return buffer.toString();
    }

    @Override
    public String tagGenerate() {
        StringBuffer buffer = new StringBuffer();
        // Values are cut to int by the cast, so x = 10.7 is written as 10. centerPt must be
        // non-null here. preserveAspectRatio none makes the image stretch to fill the box.
        buffer.append(String.format(Locale.US,
            "<image x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
            (int) x, (int) y, (int) width, (int) height, rotation, (int) centerPt.x, (int) centerPt.y));
        buffer.append(svgAttributes());
        buffer.append("xlink:href=\"");
        buffer.append(href);
        buffer.append("\"");
        String otherattributes = otherSVGAttributeString();
        if (otherattributes.length() > 0) {
            buffer.append(" ");
            buffer.append(otherattributes);
        }
        buffer.append("/>");
        return buffer.toString();
    }

    @Override
    public void generatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }
        RectF rc = new RectF(x, y, x + width, y + height);
        PointF centerPoint = new PointF(rc.centerX(), rc.centerY());
        Matrix matrix = new Matrix();
        matrix.postRotate(getRotation());
        matrix.mapRect(rc);
        float calWidth = rc.width();
        float calHeight = rc.height();
        rc.left = centerPoint.x - calWidth / 2;
        rc.right = rc.left + calWidth;
        rc.top = centerPoint.y - calHeight / 2;
        rc.bottom = rc.top + calHeight;
        path.addRect(rc, Path.Direction.CCW);
        setPath(path);
    }

    @SuppressLint("NewApi")
    public boolean fileIsExists(String strFile) {
        if (TextUtils.isEmpty(strFile)) {
            return false;
        }
        File f = new File(strFile);
        return f.exists();
    }

    @Override
    public void draw(Canvas canvas) {
        drawImage(canvas, false, null);
    }

    /**
     * canvas.save is called only after the early returns, so every save is matched by the restore
     * at the end.
     */
    private void drawImage(Canvas canvas, boolean withSelectBox, Paint selectPaint) {
        if (canvas == null)
            return;

        // When localLink is unset or its file is gone, the path is re-resolved from href through
        // this element's page element or, failing that, the parent's.
        if (localLink == null || !fileIsExists(localLink)) {
            if(getPageElement() != null) {
                localLink = getPageElement().getResourcePath(href);
            }
            else if(getParent() != null && getParent().getPageElement() != null){
                localLink = getParent().getPageElement().getResourcePath(href);
            }
        }

        if (!fileIsExists(localLink) && !fileIsExists(localLink)) {
            return;
        }
        canvas.save();

        Bitmap bitmap = null;

        if (localLink != null) {
            if (cachedBitmap != null) {
                bitmap = cachedBitmap;
            } else {
                bitmap = BitmapFactory.decodeFile(localLink);
            }

            if (bitmap != null) {
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // dst is the box relative to centerPt, because the canvas is moved to centerPt and
                // rotated there. Example: x = 10, y = 20, width 100, height 40, center (60, 40)
                // gives dst (-50, -20, 50, 20), which the translate puts back at (10, 20) before
                // the rotation pivots it.
                Rect dst = new Rect((int) (x - getCenterPt().x), (int) (y - getCenterPt().y), (int) getWidth()
                        + (int) (x - getCenterPt().x), (int) getHeight()
                        + (int) (y - getCenterPt().y));

                canvas.translate(getCenterPt().x, getCenterPt().y);
                canvas.rotate(getRotation());
                if (withSelectBox) {
                    // The selection rectangle is 5 pixels larger on every side and is drawn before
                    // the bitmap, so the bitmap covers its inner part.
                    canvas.drawRect(dst.left - 5, dst.top - 5, dst.right + 5, dst.bottom + 5,
                            selectPaint);
                }
                canvas.drawBitmap(bitmap, src, dst, fillPaint);
                if (getCacheLargeResourceForRedraw() && cachedBitmap != bitmap) {
                    cachedBitmap = bitmap;
                }

                // A bitmap that did not become cachedBitmap is recycled right after drawing, so
                // each draw without caching decodes the file again.
                if (cachedBitmap != bitmap) {
                    if (bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                    bitmap = null;
                }
            }
        }
        canvas.restore();
    }

    public static String getExtensionName(String filename) {
        // Returns the text after the last dot, e.g. "a/b.png" gives "png". It returns "" for null,
        // empty, no dot or a trailing dot such as "file.".
        if (filename != null && filename.length() > 0) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return "";
    }

    @Override
    public void setCacheLargeResourceForRedraw(boolean cacheLargeResourceForRedraw) {
        super.setCacheLargeResourceForRedraw(cacheLargeResourceForRedraw);
        if (!cacheLargeResourceForRedraw) {
            if (cachedBitmap != null) {
                cachedBitmap.recycle();
                cachedBitmap = null;
            }
        }
    }

    @Override
    public void scale(float rate) {
        x *= rate;
        y *= rate;
        width *= rate;
        height *= rate;
        updateCenter();
        generatePath();
    }

    @Override
    public void scaleWithFixedCenter(float rate) {
        x -= (rate - 1.0f) * width / 2;
        y -= (rate - 1.0f) * height / 2;
        width *= rate;
        height *= rate;
        updateCenter();
        generatePath();
    }

    @Override
    public void rotate(int deg) {
        rotation -= deg;
        updateCenter();
        generatePath();
    }

    private void updateCenter() {
        centerPt.x = x + width / 2;
        centerPt.y = y + height / 2;
    }

    /**
     * Draws with the selection rectangle in a caller-supplied paint instead of the outbox paint.
     */
    public void drawSelected(Canvas canvas, Paint selectPaint) {
        drawImage(canvas, true, selectPaint);
    }

    @Override
    public void drawSelected(Canvas canvas) {
        drawImage(canvas, true, getOutboxPaint());
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Image;
    }

    @Override
    public void loadResources(final Interactor.Callback<Void> callback) {
        if(mModelCallback != null) {
            mModelCallback.getResourcePath(getUniqueId(), href, new Interactor.Callback<String>() {
                public void onPathResolved(String path) {
                    localLink = path;
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    callback.onCompleted(null);
                }

                @Override
                public void onCompleted(String path) {
                    onPathResolved(path);
                }
            });
        }
    }

    /**
     * Builds a new SvgSignatureElement and fills it from this element through its copyWithElement.
     */
    public SvgSignatureElement toSignature() {
        SvgSignatureElement signatureElement = new SvgSignatureElement();
        signatureElement.copyWithElement(this);
        return signatureElement;
    }
}
