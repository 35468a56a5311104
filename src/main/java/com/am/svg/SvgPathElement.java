/*
 * Represents an editable path shape as an ordered list of segment objects (move, line, cubic,
 * quadratic, arc, close) plus a closed flag. It turns that list into an Android Path for drawing
 * and into an SVG path tag for export. Geometry edits change the stored segment coordinates:
 * translate and scale shift or multiply every point and then call generatePath so the inherited
 * path field matches. The resize branches of dragAdjustByOffset move points but do not rebuild the
 * path themselves. draw builds the path lazily when none exists, and clone and copyWithElement
 * give a copy its own segment objects.
 */
package com.am.svg;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("DefaultLocale")
public class SvgPathElement extends SvgElement
{
	/**
	 * Starts as a CopyOnWriteArrayList, but copyWithElement swaps in an ArrayList and setSegments
	 * stores whatever list it is given, so code must not rely on the list type.
	 */
	protected List<SvgPathSeg> segments = new CopyOnWriteArrayList<SvgPathSeg>();
	/**
	 * When true, generatePath closes the Android path after all segments; tagGenerate builds its d
	 * attribute from the segments only, so this flag never reaches the exported SVG text.
	 */
	private boolean closed = false;
	
	/**
	 * super.clone gives a shallow copy that still shares this element's segment list;
	 * copyWithElement(this) then replaces it with freshly built segments so moving the copy's
	 * points leaves the original alone. An exception during the copy is printed, and the partly
	 * copied clone is still returned.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		SvgElement elementCloned= (SvgElement)super.clone();
		try {
    		if(elementCloned!=null){
    			elementCloned.copyWithElement(this);
    		}
    	} catch (Exception e) {
            e.printStackTrace();
        }
		return elementCloned;
	}
	
	/**
	 * Copies inherited state, then rebuilds each segment as a new object of the same type with the
	 * same coordinates and flags. another must be an SvgPathElement or the cast throws
	 * ClassCastException. A segment whose type is not listed in the switch gets no copy and is
	 * dropped from the new list.
	 */
	@Override
	public void copyWithElement(SvgElement another)
	{
		super.copyWithElement(another);
		
		SvgPathElement tmp = (SvgPathElement)another;
		
		// Filled separately and assigned only after the loop: during clone the copy and the source
		// still share one list until this assignment, so writing into the existing list would
		// alter the source as well.
		ArrayList<SvgPathSeg> segmentsTmp = new ArrayList<SvgPathSeg>();

		for(SvgPathSeg seg:tmp.segments){
			
			SvgPathSeg clonedPathElement = null;
			switch (seg.getType()) {
			case moveTo:
			{
				SvgPathSegMoveTo move = (SvgPathSegMoveTo)seg;
				clonedPathElement = new SvgPathSegMoveTo(move.getX(),move.getY());
			}
				break;
			case lineTo:
			{
				SvgPathSegLineTo line = (SvgPathSegLineTo)seg;
				clonedPathElement = new SvgPathSegLineTo(line.getX(),line.getY());
			}
				break;
			case curveToCubic:
			{
				SvgPathSegCurveToCubic cubicCurve = (SvgPathSegCurveToCubic)seg;
				clonedPathElement = new SvgPathSegCurveToCubic( cubicCurve.getX(),cubicCurve.getY(),
						cubicCurve.getX1(),cubicCurve.getY1(),
						cubicCurve.getX2(),cubicCurve.getY2());
			}
				break;
			case curveToQuadratic:
			{
				SvgPathSegCurveToQuadratic quadraticCurve = (SvgPathSegCurveToQuadratic)seg;
				clonedPathElement = new SvgPathSegCurveToQuadratic( quadraticCurve.getX(),quadraticCurve.getY(),
						quadraticCurve.getX1(),quadraticCurve.getY1()
						);
			}
				break;
			case arcTo:
			{
				SvgPathSegArcTo arc = (SvgPathSegArcTo)seg;
				clonedPathElement = new SvgPathSegArcTo( arc.getX(),arc.getY(),arc.getRx(),arc.getRy(),arc.getXAxisRotation(),
						arc.isLargeArcFlag(), arc.isSweepFlag());
			}
				break;
			case close:
			{
				SvgPathSegClose close = new SvgPathSegClose( );
				clonedPathElement = close;
			}
				break;
			default:
				break;
			}
			
			if(clonedPathElement!=null){
				segmentsTmp.add(clonedPathElement);
			}
		}
		segments = segmentsTmp;
		
		closed = tmp.closed;
	}
	
	/**
	 * Serializes segments into SVG path data; an empty list gives an empty string. Each segment's
	 * own toSvgString is used when it is non-null, otherwise a fallback is formatted with %.0f,
	 * which rounds each coordinate to a whole number. Locale.US fixes the number format regardless
	 * of the device locale. Any non-move segment at index 0 is preceded by M0,0.
	 */
	public static String svgPathToSVGString(List<SvgPathSeg> segments)
	{
		StringBuffer buffer = new StringBuffer();
		
		for (int i=0;i<segments.size();i++)
		{
			SvgPathSeg seg = segments.get(i);
			
			String svgString = seg.toSvgString();
			
			SvgPathSeg.Type type = seg.getType();
		
			if (type==SvgPathSeg.Type.moveTo){
				SvgPathSegMoveTo move = (SvgPathSegMoveTo)seg;
				if(svgString!=null){
					buffer.append(svgString);
				}else{
					// The fallback ends with a space to separate it from the next command; a move
					// to (5.4, 9.7) gives "M5,10 ".
					buffer.append(String.format(Locale.US, "M%.0f,%.0f ", move.getX(),move.getY()));
				}
			}
			else if (type==SvgPathSeg.Type.lineTo){
				if(i==0)
				{
					buffer.append("M0,0 ");
				}
				
				SvgPathSegLineTo line = (SvgPathSegLineTo)seg;
				if(svgString!=null){
					buffer.append(svgString);
				}else{
					buffer.append(String.format(Locale.US,"L%.0f,%.0f ",line.getX(),line.getY()));
				}
			}
			else if (type==SvgPathSeg.Type.curveToCubic){
				if(i==0)
				{
					buffer.append("M0,0 ");	
				}
				
				SvgPathSegCurveToCubic cubicCurve = (SvgPathSegCurveToCubic)seg;
				if(svgString!=null){
					buffer.append(svgString);
				}else{
					buffer.append(String.format(Locale.US,"C%.0f,%.0f,%.0f,%.0f,%.0f,%.0f ",
							cubicCurve.getX1(),cubicCurve.getY1(),
							cubicCurve.getX2(),cubicCurve.getY2(),
							cubicCurve.getX(),cubicCurve.getY()));
				}
			}
			else if (type==SvgPathSeg.Type.curveToQuadratic){
				if(i==0)
				{
					buffer.append("M0,0 ");
				}

				SvgPathSegCurveToQuadratic quadraticCurve = (SvgPathSegCurveToQuadratic)seg;
				if(svgString!=null){
					buffer.append(svgString);
				}else{
					// The fallback writes the quadratic as a cubic C command: the first control
					// point is the quadratic's control point, and the second control point equals
					// the endpoint.
					buffer.append(String.format(Locale.US,"C%.0f,%.0f,%.0f,%.0f,%.0f,%.0f ",
							quadraticCurve.getX1(),quadraticCurve.getY1(),
							quadraticCurve.getX(),quadraticCurve.getY(),
							quadraticCurve.getX(),quadraticCurve.getY()));
				}
			}else if (type==SvgPathSeg.Type.arcTo){
				if(i==0)
				{
					buffer.append("M0,0 ");// path data has to begin with a move command
				}
				
				SvgPathSegArcTo arc = (SvgPathSegArcTo)seg;
				if(svgString!=null){
					buffer.append(svgString);
				}else{
					buffer.append(String.format(Locale.US,"L%.0f,%.0f ",arc.getX(),arc.getY()));// arcs are written as straight lines
				}
			}else if (type==SvgPathSeg.Type.close ){
				
				// A close at index 0 writes "M0,0" with no trailing space, so the fallback output
				// is "M0,0Z".
				if(i==0)
				{
					buffer.append("M0,0");
				}
				if(svgString!=null){
					buffer.append(svgString);
				}else{
					buffer.append("Z");
				}
				
			}
			
		}
		
		return buffer.toString();
	}
	
	public SvgPathElement()
	{
		super();
	}
	
	/**
	 * Returns the live list, not a copy; changes made through it alter this element but leave the
	 * cached path as it is until generatePath runs.
	 */
	public List<SvgPathSeg> getSegments() {
		return segments;
	}

	/**
	 * Stores the given list itself, so the caller and the element share it; the cached path is not
	 * rebuilt here.
	 */
	public void setSegments(List<SvgPathSeg> segs) {
		this.segments = segs;
	}
	
	public void addSegment(SvgPathSeg segment) {
		segments.add(segment);
	}

	/**
	 * Returns null when there are no segments.
	 */
	public SvgPathSeg getLastSegment() {
		int count = segments.size();
		if (count > 0)
			return segments.get(count-1);
		return null;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean isClosed) {
		this.closed = isClosed;
	}
	/**
	 * Hit test uses the bounding rectangle from getBounds only, so a point inside the box counts
	 * as a hit even when it is far from the drawn stroke. A null point returns false.
	 */
	@Override
	public boolean containsPoint(PointF hitTest)
	{
		if( hitTest == null ) {
			return false;
		}

		if( this.path == null) {
			if( this.getBounds().contains(hitTest.x, hitTest.y) ) {
				return true;
			}
		} else {
			if( this.getBounds().contains(hitTest.x, hitTest.y) ) {
				return true;
			}
		}

		return false;
	}

	@Override
	public Type getType()
	{
		return Type.svgPath;
	}

	/**
	 * Builds a single style attribute. Colors are written as rgb() from their red, green and blue
	 * channels only, so a color's own alpha is dropped. Stroke opacity comes from getStrokeAlpha
	 * divided by 255 instead: 128 gives 0.501961 with %f's six decimals. A null stroke or fill
	 * color is written as none.
	 */
	@Override
	public String svgAttributes()
	{
		StringBuffer buffer = new StringBuffer();
		String strokeColor = null;
		Integer color = getStrokeColor();
		
		if(color!=null){
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			
			strokeColor = String.format(Locale.US,"rgb(%d,%d,%d)", red,green,blue);
		}else{
			strokeColor = "none";
		}
		
		String fillColor = "none";
		if(this.getFillColor()!=null){
			int red = Color.red(this.getFillColor());
			int green = Color.green(this.getFillColor());
			int blue = Color.blue(this.getFillColor());
			
			fillColor = String.format(Locale.US,"rgb(%d,%d,%d)", red,green,blue);
		}
		
		// stroke-width and stroke-miterlimit are both the stroke width truncated to an int (2.7
		// becomes 2). Any cap other than ROUND is written as butt, and the line join is always
		// round.
		buffer.append(String.format(Locale.US,"style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"", fillColor,strokeColor, getStrokeAlpha().intValue()*1.0/0xff,(int)this.getStrokeWidth(),this.getStrokeCap() == Paint.Cap.ROUND ? "round":"butt", "round", (int)this.getStrokeWidth()));
		
		return buffer.toString();
	}

	/**
	 * Produces a self-closing element of the form <path d="..." style="..." />, with d from
	 * svgPathToSVGString over the current segments and the style from svgAttributes.
	 */
	@Override
	public  String tagGenerate()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<path ");

		buffer.append("d=\"");
		buffer.append(SvgPathElement.svgPathToSVGString(this.segments));
		buffer.append("\" ");
		
		buffer.append(svgAttributes());
		buffer.append(" />");

		return buffer.toString();
	}
	
	/**
	 * Rebuilds the Android path from the segments and stores it with setPath. An existing Path
	 * object is reused after rewind, which clears its contours, so a rebuild does not allocate a
	 * new Path.
	 */
	@Override
	public void generatePath()
	{
		if (path==null){
			path = new Path();
		}else{
			path.rewind();
		}
		
		List<SvgPathSeg> segments = getSegments();
		
		// Special case for exactly one move followed by one line to the same point. That path has
		// zero length, so the line is pushed one unit further on each axis: M(10,10) L(10,10)
		// becomes a line from (10,10) to (11,11).
		if(getSegments().size()==2){
			SvgPathSeg segFirst = getSegments().get(0);
			SvgPathSeg segLast = getSegments().get(1);
			if(segFirst.getType()==SvgPathSeg.Type.moveTo && segLast.getType()==SvgPathSeg.Type.lineTo){
				SvgPathSegMoveTo move = (SvgPathSegMoveTo)segFirst;
				SvgPathSegLineTo line = (SvgPathSegLineTo)segLast;
				if(move.getX()==line.getX() && move.getY()==line.getY()){
					path.moveTo(move.getX(), move.getY());
					path.lineTo(line.getX()+1, line.getY()+1);
					
					this.setPath(path);
					
					if(isClosed()){
						path.close();
					}
					
					return;
				}
			}
		}
		
		// Each segment maps to one Path call, with its stored coordinates used as absolute
		// positions.
		for (SvgPathSeg seg: segments)
		{
			SvgPathSeg.Type type = seg.getType();
		
			if (type==SvgPathSeg.Type.moveTo){
				SvgPathSegMoveTo move = (SvgPathSegMoveTo)seg;
				path.moveTo(move.getX(), move.getY());
			}
			else if (type==SvgPathSeg.Type.lineTo){
			
				SvgPathSegLineTo line = (SvgPathSegLineTo)seg;
				path.lineTo(line.getX(), line.getY());
				
			}
			else if (type==SvgPathSeg.Type.curveToCubic){
				
				SvgPathSegCurveToCubic cubicCurve = (SvgPathSegCurveToCubic)seg;
				
				path.cubicTo(
						cubicCurve.getX1(), cubicCurve.getY1(), 
						cubicCurve.getX2(), cubicCurve.getY2(), 
						cubicCurve.getX(), cubicCurve.getY());
			}
			else if (type==SvgPathSeg.Type.curveToQuadratic){
				
				SvgPathSegCurveToQuadratic quadraticCurve = (SvgPathSegCurveToQuadratic)seg;
				
				path.quadTo(
						quadraticCurve.getX1(), quadraticCurve.getY1(), 
						quadraticCurve.getX(), quadraticCurve.getY());
			}else if (type==SvgPathSeg.Type.arcTo){
				// Only the arc's endpoint is used, so its radii, rotation and flags do not affect
				// the drawn shape.
				SvgPathSegArcTo arc = (SvgPathSegArcTo)seg;
				path.lineTo(arc.getX(), arc.getY());
			}
			else if (type==SvgPathSeg.Type.close){
				path.close();
			}
		}
		
		// Closes the last contour even when the segment list has no close segment.
		if(isClosed()){
			path.close();
		}

		this.setPath(path);
	}
	
	/**
	 * Does nothing when canDraw is false. A missing path is built once here; after that the cached
	 * path is reused, so segment edits show only after generatePath runs.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		if (!canDraw()) {
			return;
		}
		
		if (path==null) {
			this.generatePath();
		}
		
		if (path==null) {
			return;
		}
		
		// Fill is drawn before the stroke so the outline stays on top; a null paint skips that
		// pass.
		Paint fillPaint = createFillPaint();
		
		canvas.save();

		if(fillPaint!=null){
			canvas.drawPath(path, fillPaint);
		}
		
        Paint strokePaint = createStrokePaint();
        if(strokePaint!=null){
        	canvas.drawPath(path, strokePaint);
        }

		canvas.restore();
	}

	/**
	 * Adds the offset to every stored point, including both cubic control points and the quadratic
	 * control point. Arcs move only their endpoint, since translation does not change radii. Close
	 * segments have no coordinates. The path is rebuilt afterwards so drawing shows the move.
	 */
	@Override
	public void translate( float x, float y )
	{
		List<SvgPathSeg> segments = this.getSegments();
		for (SvgPathSeg seg: segments)
		{
			switch (seg.getType())
			{
			case moveTo:
			{
				SvgPathSegMoveTo move = (SvgPathSegMoveTo)seg;
				move.setX(move.getX()+x);
				move.setY(move.getY()+y);
			}
			break;
			case lineTo:
			{
				SvgPathSegLineTo line = (SvgPathSegLineTo)seg;
				line.setX(line.getX()+x);
				line.setY(line.getY()+y);
			}
				break;
			case curveToCubic:
			{
				SvgPathSegCurveToCubic cubicCurve = (SvgPathSegCurveToCubic)seg;
				cubicCurve.setX(cubicCurve.getX()+x);
				cubicCurve.setY(cubicCurve.getY()+y);
				cubicCurve.setX1(cubicCurve.getX1()+x);
				cubicCurve.setY1(cubicCurve.getY1()+y);
				cubicCurve.setX2(cubicCurve.getX2()+x);
				cubicCurve.setY2(cubicCurve.getY2()+y);
			}
				break;
			case curveToQuadratic:
			{
				SvgPathSegCurveToQuadratic quadraticCurve = (SvgPathSegCurveToQuadratic)seg;
				quadraticCurve.setX(quadraticCurve.getX()+x);
				quadraticCurve.setY(quadraticCurve.getY()+y);
				quadraticCurve.setX1(quadraticCurve.getX1()+x);
				quadraticCurve.setY1(quadraticCurve.getY1()+y);
			}
				break;
			case arcTo:
			{
				SvgPathSegArcTo arc = (SvgPathSegArcTo)seg;
				arc.setX(arc.getX()+x);
				arc.setY(arc.getY()+y);
			}
				break;
			default:
				break;
			}
		}
		
        this.generatePath();
	}
	
	/**
	 * After the inherited scaling, multiplies each stored point by factor about the origin (0,0),
	 * not about the shape's center, so the shape also shifts: (10,20) with factor 2 becomes
	 * (20,40). Arc radii are left unchanged. The path is rebuilt afterwards.
	 */
	@Override
	public void scale( float factor )
	{
		super.scale(factor);
		
		List<SvgPathSeg> segments = this.getSegments();
		for (SvgPathSeg seg: segments)
		{
			switch (seg.getType())
			{
			case moveTo:
			{
				SvgPathSegMoveTo move = (SvgPathSegMoveTo)seg;

				move.setX(move.getX()*factor);
				move.setY(move.getY()*factor);
			}
				break;
			case lineTo:
			{
				SvgPathSegLineTo line = (SvgPathSegLineTo)seg;

				line.setX(line.getX()*factor);
				line.setY(line.getY()*factor);
			}
				break;
			case curveToCubic:
			{
				SvgPathSegCurveToCubic cubicCurve = (SvgPathSegCurveToCubic)seg;
				
				cubicCurve.setX(cubicCurve.getX()*factor);
				cubicCurve.setY(cubicCurve.getY()*factor);

				cubicCurve.setX1(cubicCurve.getX1()*factor);
				cubicCurve.setY1(cubicCurve.getY1()*factor);

				cubicCurve.setX2(cubicCurve.getX2()*factor);
				cubicCurve.setY2(cubicCurve.getY2()*factor);
				
			}
				break;
			case curveToQuadratic:
			{
				SvgPathSegCurveToQuadratic quadraticCurve = (SvgPathSegCurveToQuadratic)seg;
				

				quadraticCurve.setX(quadraticCurve.getX()*factor);
				quadraticCurve.setY(quadraticCurve.getY()*factor);

				quadraticCurve.setX1(quadraticCurve.getX1()*factor);
				quadraticCurve.setY1(quadraticCurve.getY1()*factor);
			}
				break;
			case arcTo:
			{
				SvgPathSegArcTo arc = (SvgPathSegArcTo)seg;
				
				arc.setX(arc.getX()*factor);
				arc.setY(arc.getY()*factor);
			}
				break;
			default:
				break;
			}
		}
		
        this.generatePath();
	}
	
	/**
	 * Moves or resizes the shape for a drag on one of the selection handles; bounds is the box
	 * before the drag, and adjustX and adjustY are the drag offsets. In a resize, each point moves
	 * by the offset scaled by its relative position in bounds. Points on the fixed edge therefore
	 * stay put, and points on the dragged edge move the full offset. Only the inside-handle case
	 * rebuilds the path, because it goes through translate.
	 */
	@Override
	public void dragAdjustByOffset(RectF bounds, float adjustX,
			float adjustY, PageSVGElement.DetailTouchPhase detail) {
		float proportionX = 0, proportionY = 0;
		
		if( detail == PageSVGElement.DetailTouchPhase.TouchInsideHandle ){
			this.translate(adjustX, adjustY);
		}
		else if( detail == PageSVGElement.DetailTouchPhase.TouchUpperLeftHandle
				|| detail == PageSVGElement.DetailTouchPhase.TouchMiddleLeftHandle
				|| detail == PageSVGElement.DetailTouchPhase.TouchUpperMiddleHandle ){
			// The middle-left and upper-middle handles double the offset on the other axis before
			// the shared code below uses it.
			if( detail == PageSVGElement.DetailTouchPhase.TouchMiddleLeftHandle ){
				adjustY *= 2;
			}
			if( detail == PageSVGElement.DetailTouchPhase.TouchUpperMiddleHandle ){
				adjustX *= 2;
			}
			// Because && binds tighter than ||, the resize runs when the new width and height
			// would both exceed 2, or when the drag grows the box on both axes (both offsets zero
			// or negative for this corner). Otherwise no point moves.
			if( bounds.width() - adjustX > 2 && bounds.height() - adjustY > 2 ||
					(adjustX <= 0 && adjustY <= 0) ) {
				//resize by drag mouse
				List<SvgPathSeg> segments = this.getSegments();
				for (SvgPathSeg seg: segments)
				{
					switch (seg.getType())
					{
					case moveTo:
					{
						SvgPathSegMoveTo move = (SvgPathSegMoveTo)seg;
						// The weight is the distance from the right (or bottom) edge as a share of
						// the width (or height). With left 0, width 100 and x 25 it is 0.75, so
						// adjustX -20 moves x to 10, while a point on the right edge gets 0 and
						// stays. A zero width or height makes these divisions give NaN or
						// infinity.
						proportionX = (bounds.width() - (move.getX() - bounds.left))/bounds.width();
						proportionY = (bounds.height() - (move.getY() - bounds.top)) / bounds.height();
						
						move.setX(move.getX() + adjustX * proportionX);
						move.setY(move.getY() + adjustY * proportionY);
					}
						break;
					case lineTo:
					{
						SvgPathSegLineTo line = (SvgPathSegLineTo)seg;
						proportionX = (bounds.width() - (line.getX() - bounds.left))/bounds.width();
						proportionY = (bounds.height() - (line.getY() - bounds.top)) / bounds.height();
						
						line.setX(line.getX() + adjustX * proportionX);
						line.setY(line.getY() + adjustY * proportionY);
					}
						break;
					case curveToCubic:
					{
						SvgPathSegCurveToCubic cubicCurve = (SvgPathSegCurveToCubic)seg;
						proportionX = (bounds.width() - (cubicCurve.getX() - bounds.left))/bounds.width();
						proportionY = (bounds.height() - (cubicCurve.getY() - bounds.top)) / bounds.height();
						
						cubicCurve.setX(cubicCurve.getX() + adjustX * proportionX);
						cubicCurve.setY(cubicCurve.getY() + adjustY * proportionY);

						proportionX = (bounds.width() - (cubicCurve.getX1() - bounds.left))/bounds.width();
						proportionY = (bounds.height() - (cubicCurve.getY1() - bounds.top)) / bounds.height();

						cubicCurve.setX1(cubicCurve.getX1() + adjustX * proportionX);
						cubicCurve.setY1(cubicCurve.getY1() + adjustY * proportionY);
						
						proportionX = (bounds.width() - (cubicCurve.getX2() - bounds.left))/bounds.width();
						proportionY = (bounds.height() - (cubicCurve.getY2() - bounds.top)) / bounds.height();

						cubicCurve.setX2(cubicCurve.getX2() + adjustX * proportionX);
						cubicCurve.setY2(cubicCurve.getY2() + adjustY * proportionY);
					}
						break;
					case curveToQuadratic:
					{
						SvgPathSegCurveToQuadratic quadraticCurve = (SvgPathSegCurveToQuadratic)seg;
						proportionX = (bounds.width() - (quadraticCurve.getX() - bounds.left))/bounds.width();
						proportionY = (bounds.height() - (quadraticCurve.getY() - bounds.top)) / bounds.height();

						quadraticCurve.setX(quadraticCurve.getX() + adjustX * proportionX);
						quadraticCurve.setY(quadraticCurve.getY() + adjustY * proportionY);
					}
						
						break;
					case arcTo:
					{
						SvgPathSegArcTo arc = (SvgPathSegArcTo)seg;
						proportionX = (bounds.width() - (arc.getX() - bounds.left))/bounds.width();
						proportionY = (bounds.height() - (arc.getY() - bounds.top)) / bounds.height();

						arc.setX(arc.getX() + adjustX * proportionX);
						arc.setY(arc.getY() + adjustY * proportionY);
					}
						
						break;
					default:
						break;
					}
				}
			}
		}
		else if( detail == PageSVGElement.DetailTouchPhase.TouchMiddleRightHandle
				|| detail == PageSVGElement.DetailTouchPhase.TouchUpperRightHandle ){
			// The middle-right handle doubles the vertical offset before use.
			if( detail == PageSVGElement.DetailTouchPhase.TouchMiddleRightHandle ){
				adjustY *= 2;
			}
			// width + adjustX is the new width here, and a drag with adjustX >= 0 and adjustY <= 0
			// always passes.
			if( bounds.width() + adjustX > 2 && bounds.height() - adjustY > 2 ||
					(adjustX >= 0 && adjustY <= 0) ) {
				//resize by drag mouse
				List<SvgPathSeg> segments = this.getSegments();
				for (SvgPathSeg seg: segments)
				{
					switch (seg.getType())
					{
					case moveTo:
					{
						SvgPathSegMoveTo move = (SvgPathSegMoveTo)seg;
						// The X weight is measured from the left edge, so the left edge stays
						// fixed and the right edge follows the full adjustX: with left 0, width
						// 100, x 100 and adjustX 30, x becomes 130. Y is still weighted from the
						// bottom, so the top edge follows adjustY.
						proportionX = (move.getX() - bounds.left)/bounds.width();
						proportionY = (bounds.height() - (move.getY() - bounds.top)) / bounds.height();
						
						move.setX(move.getX() + adjustX * proportionX);
						move.setY(move.getY() + adjustY * proportionY);
					}
						break;
					case lineTo:
					{
						SvgPathSegLineTo line = (SvgPathSegLineTo)seg;
						proportionX = (line.getX() - bounds.left)/bounds.width();
						proportionY = (bounds.height() - (line.getY() - bounds.top)) / bounds.height();
						
						line.setX(line.getX() + adjustX * proportionX);
						line.setY(line.getY() + adjustY * proportionY);
					}
						break;
					case curveToCubic:
					{
						SvgPathSegCurveToCubic cubicCurve = (SvgPathSegCurveToCubic)seg;
						proportionX = (cubicCurve.getX() - bounds.left)/bounds.width();
						proportionY = (bounds.height() - (cubicCurve.getY() - bounds.top)) / bounds.height();
						
						cubicCurve.setX(cubicCurve.getX() + adjustX * proportionX);
						cubicCurve.setY(cubicCurve.getY() + adjustY * proportionY);

						proportionX = (cubicCurve.getX1() - bounds.left)/bounds.width();
						proportionY = (bounds.height() - (cubicCurve.getY1() - bounds.top)) / bounds.height();

						cubicCurve.setX1(cubicCurve.getX1() + adjustX * proportionX);
						cubicCurve.setY1(cubicCurve.getY1() + adjustY * proportionY);
						
						proportionX = (cubicCurve.getX2() - bounds.left)/bounds.width();
						proportionY = (bounds.height() - (cubicCurve.getY2() - bounds.top)) / bounds.height();

						cubicCurve.setX2(cubicCurve.getX2() + adjustX * proportionX);
						cubicCurve.setY2(cubicCurve.getY2() + adjustY * proportionY);
					}
						break;
					case curveToQuadratic:
					{
						SvgPathSegCurveToQuadratic quadraticCurve = (SvgPathSegCurveToQuadratic)seg;
						proportionX = (quadraticCurve.getX() - bounds.left)/bounds.width();
						proportionY = (bounds.height() - (quadraticCurve.getY() - bounds.top)) / bounds.height();

						quadraticCurve.setX(quadraticCurve.getX() + adjustX * proportionX);
						quadraticCurve.setY(quadraticCurve.getY() + adjustY * proportionY);
					}
						
						break;
					case arcTo:
					{
						SvgPathSegArcTo arc = (SvgPathSegArcTo)seg;
						proportionX = (arc.getX() - bounds.left)/bounds.width();
						proportionY = (bounds.height() - (arc.getY() - bounds.top)) / bounds.height();

						arc.setX(arc.getX() + adjustX * proportionX);
						arc.setY(arc.getY() + adjustY * proportionY);
					}
						
						break;
					default:
						break;
					}
				}
			}
		}
		else if( detail == PageSVGElement.DetailTouchPhase.TouchLowerLeftHandle
				|| detail == PageSVGElement.DetailTouchPhase.TouchLowerMiddleHandle ){
			// The lower-middle handle doubles the horizontal offset before use.
			if( PageSVGElement.DetailTouchPhase.TouchLowerMiddleHandle == detail ){
				adjustX *= 2;
			}
			// Here the bottom edge moves, so height + adjustY is the new height, and adjustX <= 0
			// together with adjustY >= 0 grows the box.
			if( bounds.width() - adjustX > 2 && bounds.height() + adjustY > 2 ||
					(adjustX <= 0 && adjustY >= 0) ) {
				//resize by drag mouse
				List<SvgPathSeg> segments = this.getSegments();
				for (SvgPathSeg seg: segments)
				{
					switch (seg.getType())
					{
					case moveTo:
					{
						SvgPathSegMoveTo move = (SvgPathSegMoveTo)seg;
						// One minus the share from the left equals the share from the right, so
						// the right edge stays. One minus the share from the bottom equals (y -
						// top)/height, so the top stays and the bottom moves the full adjustY: top
						// 0, height 50, y 50 and adjustY 10 give y 60.
						proportionX = 1 - (move.getX() - bounds.left) / bounds.width();
						proportionY = 1 - (bounds.height() - (move.getY() - bounds.top)) / bounds.height();
						
						move.setX(move.getX() + adjustX * proportionX);
						move.setY(move.getY() + adjustY * proportionY);
					}
						break;
					case lineTo:
					{
						SvgPathSegLineTo line = (SvgPathSegLineTo)seg;
						proportionX = 1 - (line.getX() - bounds.left) / bounds.width();
						proportionY = 1 - (bounds.height() - (line.getY() - bounds.top)) / bounds.height();
						
						line.setX(line.getX() + adjustX * proportionX);
						line.setY(line.getY() + adjustY * proportionY);
					}
						break;
					case curveToCubic:
					{
						SvgPathSegCurveToCubic cubicCurve = (SvgPathSegCurveToCubic)seg;
						proportionX = 1 - (cubicCurve.getX() - bounds.left) / bounds.width();
						proportionY = 1 - (bounds.height() - (cubicCurve.getY() - bounds.top)) / bounds.height();

						cubicCurve.setX(cubicCurve.getX() + adjustX * proportionX);
						cubicCurve.setY(cubicCurve.getY() + adjustY * proportionY);

						proportionX = 1 - (cubicCurve.getX1() - bounds.left) / bounds.width();
						proportionY = 1 - (bounds.height() - (cubicCurve.getY1() - bounds.top)) / bounds.height();

						cubicCurve.setX1(cubicCurve.getX1() + adjustX * proportionX);
						cubicCurve.setY1(cubicCurve.getY1() + adjustY * proportionY);
						
						proportionX = 1 - (cubicCurve.getX2() - bounds.left) / bounds.width();
						proportionY = 1 - (bounds.height() - (cubicCurve.getY2() - bounds.top)) / bounds.height();

						cubicCurve.setX2(cubicCurve.getX2() + adjustX * proportionX);
						cubicCurve.setY2(cubicCurve.getY2() + adjustY * proportionY);
					}
						break;
					case curveToQuadratic:
					{
						SvgPathSegCurveToQuadratic quadraticCurve = (SvgPathSegCurveToQuadratic)seg;
						proportionX = 1 - (quadraticCurve.getX() - bounds.left) / bounds.width();
						proportionY = 1 - (bounds.height() - (quadraticCurve.getY() - bounds.top)) / bounds.height();

						quadraticCurve.setX(quadraticCurve.getX() + adjustX * proportionX);
						quadraticCurve.setY(quadraticCurve.getY() + adjustY * proportionY);
					}
						
						break;
					case arcTo:
					{
						SvgPathSegArcTo arc = (SvgPathSegArcTo)seg;
						proportionX = 1 - (arc.getX() - bounds.left) / bounds.width();
						proportionY = 1 - (bounds.height() - (arc.getY() - bounds.top)) / bounds.height();

						arc.setX(arc.getX() + adjustX * proportionX);
						arc.setY(arc.getY() + adjustY * proportionY);
					}
						
						break;
					default:
						break;
					}
				}
			}
		}
		else if( detail == PageSVGElement.DetailTouchPhase.TouchLowerRightHandle ){
			// lower-right handle: the right and bottom edges follow the drag
			if( PageSVGElement.DetailTouchPhase.TouchLowerMiddleHandle == detail ){
				adjustX *= 2;
			}
			// Positive offsets grow both sides; shrinking is allowed only while both new sides
			// stay above 2.
			if( bounds.width() + adjustX > 2 && bounds.height() + adjustY > 2 ||
					(adjustX >= 0 && adjustY >= 0) ) {
				//resize by drag mouse
				List<SvgPathSeg> segments = this.getSegments();
				for (SvgPathSeg seg: segments)
				{
					switch (seg.getType())
					{
					case moveTo:
					{
						SvgPathSegMoveTo move = (SvgPathSegMoveTo)seg;
						// Weights are measured from the left and top edges, so the top-left corner
						// stays fixed: left 0, width 80, x 40 and adjustX 8 move x to 44.
						proportionX = (-bounds.left + move.getX()) / bounds.width();
						proportionY = (-bounds.top + move.getY()) / bounds.height();
						
						move.setX(move.getX() + adjustX * proportionX);
						move.setY(move.getY() + adjustY * proportionY);
					}
						break;
					case lineTo:
					{
						SvgPathSegLineTo line = (SvgPathSegLineTo)seg;
						proportionX = (-bounds.left + line.getX()) / bounds.width();
						proportionY = (-bounds.top + line.getY()) / bounds.height();
						
						line.setX(line.getX() + adjustX * proportionX);
						line.setY(line.getY() + adjustY * proportionY);
					}
						break;
					case curveToCubic:
					{
						SvgPathSegCurveToCubic cubicCurve = (SvgPathSegCurveToCubic)seg;
						proportionX = (-bounds.left + cubicCurve.getX()) / bounds.width();
						proportionY = (-bounds.top + cubicCurve.getY()) / bounds.height();

						cubicCurve.setX(cubicCurve.getX() + adjustX * proportionX);
						cubicCurve.setY(cubicCurve.getY() + adjustY * proportionY);

						proportionX = (-bounds.left + cubicCurve.getX1()) / bounds.width();
						proportionY = (-bounds.top + cubicCurve.getY1()) / bounds.height();

						cubicCurve.setX1(cubicCurve.getX1() + adjustX * proportionX);
						cubicCurve.setY1(cubicCurve.getY1() + adjustY * proportionY);
						
						proportionX = (-bounds.left + cubicCurve.getX2()) / bounds.width();
						proportionY = (-bounds.top + cubicCurve.getY2()) / bounds.height();

						cubicCurve.setX2(cubicCurve.getX2() + adjustX * proportionX);
						cubicCurve.setY2(cubicCurve.getY2() + adjustY * proportionY);
					}
						break;
					case curveToQuadratic:
					{
						SvgPathSegCurveToQuadratic quadraticCurve = (SvgPathSegCurveToQuadratic)seg;
						proportionX = (-bounds.left + quadraticCurve.getX()) / bounds.width();
						proportionY = (-bounds.top + quadraticCurve.getY()) / bounds.height();

						quadraticCurve.setX(quadraticCurve.getX() + adjustX * proportionX);
						quadraticCurve.setY(quadraticCurve.getY() + adjustY * proportionY);
					}
						
						break;
					case arcTo:
					{
						SvgPathSegArcTo arc = (SvgPathSegArcTo)seg;
						proportionX = (-bounds.left + arc.getX()) / bounds.width();
						proportionY = (-bounds.top + arc.getY()) / bounds.height();

						arc.setX(arc.getX() + adjustX * proportionX);
						arc.setY(arc.getY() + adjustY * proportionY);
					}
						
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Without handles, selection is shown as a translucent blue halo. The cached path is stroked
	 * 10 units wider than the element's stroke at alpha 100 of 255, and the element is then drawn
	 * over it. With handles, the inherited selection drawing is used instead.
	 */
	@Override
	public void drawSelected(Canvas canvas) {
		if( getHandles() == null || getHandles().size() == 0 ) { // draw selection state for path
			Paint selectCanvasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			selectCanvasPaint.setColor(Color.BLUE);
			selectCanvasPaint.setStyle(Paint.Style.STROKE);
			selectCanvasPaint.setStrokeWidth(getStrokeWidth() + 10.0f);
			selectCanvasPaint.setAlpha(100);
			canvas.drawPath(path, selectCanvasPaint);

			this.draw(canvas);
		}else{
			super.drawSelected(canvas);
		}
	}

	@Override
	public ShapeDrawStyle getShapeDrawStyle() {
		return ShapeDrawStyle.None;
	}
	
	/**
	 * Creates a new arrow element and fills it through its copyWithElement, with this path as the
	 * source; which fields carry over depends on that method.
	 */
	public SvgArrowLineElement toArrow(){
		SvgArrowLineElement svgArrowLineElement = new SvgArrowLineElement();
		svgArrowLineElement.copyWithElement(this);
		return svgArrowLineElement;
	}
}
