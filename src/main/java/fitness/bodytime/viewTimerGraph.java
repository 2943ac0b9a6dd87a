/*
 * Draws a training timer on a transparent SurfaceView: a pie of coloured segments, one per
 * training section, turns clockwise past a fixed red line at the upper right, each visible
 * section's name is written along its arc, and an animated exercise bitmap sits in a ring at the
 * centre. The constructor loads segment sizes, names and colours; surfaceCreated derives every
 * size from the canvas height and loads the bitmaps; UpdateGraphics stores the times and redraws
 * through onDraw, which calls DrawPie (and DrawText per visible segment) and then DrawTimer.
 */
package fitness.bodytime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

public class viewTimerGraph extends SurfaceView{
	// Handling text
	private float fTextRadius;
    /**
     * Segment sizes in degrees; DrawPie indexes degreeNames and degreeColors with the same i, so
     * those arrays need at least as many entries.
     */
    private float[] degreeValues; 
	private String[] degreeNames; 
	private int[] degreeColors;

	// Viewobjects
    private Typeface mTypeface;
	private Paint mainPaint 		= new Paint(Paint.ANTI_ALIAS_FLAG); 	// main pie Paint
	private Paint centerOutPaint 	= new Paint(Paint.ANTI_ALIAS_FLAG); 	// center circle Paint
	private Paint centerFullPaint 	= new Paint(Paint.ANTI_ALIAS_FLAG); 	// "filling" for growing arcs
	private Paint exeTextPaint		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint lineBurnPaint 	= new Paint(Paint.ANTI_ALIAS_FLAG); 
	private Paint bitmapPaint		= new Paint(Paint.ANTI_ALIAS_FLAG);

	private RectF rectDraw = new RectF(0, 0, 0, 0);			// general Rect
	private RectF rectGrow = new RectF(0, 0, 0, 0);			// Rect where featured arc grows from
	private RectF rectText = new RectF(0, 0, 0, 0);			// general Rect for Textpaths

	private float centerY;									// Pie-Y-Midpoint on Screen
	private float centerX;									// Pie-X-Midpoint on Screen

	private float centerRad						= 100.f;	// Radius of centered Bitmap	
	private float centerOuterRad 				= 110.f;	// Radius of centered border
	private float centerFullRad 				= 500.f;	// Radius of full graph
	private float centerMinPad 					= 150.f;	// Padding between inner Squares
	private float centerOutPad 					= 10.f; 
																		
	private float fTextPadding 					= 5.f;		// General Padding around letters
	private float fTextPadUp 					= 15.f;		// Additional padding when bigger
	private float fTextPadDown 					= 5.f;		// Additional padding when smaller
	
	private float fTextBigSize 					= 100.f;	// Current biggest text size
	private float fTextSmallSize 				= 50.f;		// Current smallest text size
	private Path pathText						= new Path();
	
	private RectF currRect						= new RectF(0, 0, 0, 0);

	/**
	 * Angles here are degrees clockwise from three o'clock, as Canvas.drawArc uses them;
	 * fBigAngleStart and fBigAngleFull bound where a segment grows from rectDraw out to rectGrow.
	 */
	private float fBigAngleStart 				= 220.0f;	// Angle where grow starts in relation to offset
	private float fBigAngleFull 				= 270.0f;	// Angle where grow finishes in relation to offset
	private static float fOffset 				= -45.0f;	// Begin of first rotating object
	
	/**
	 * Unit vector toward fOffset; with the canvas y axis pointing down, -45 degrees points up and
	 * to the right, where DrawTimer draws the red line.
	 */
	static float  fLinXOff = (float) Math.cos( (fOffset * Math.PI)/180 );
	static float  fLinYOff = (float) Math.sin( (fOffset * Math.PI)/180 );
	
	
	/**
	 * Per exercise: first index into exeBMP, then frame count, as DrawTimer reads them.
	 */
	private int[][] exeBMPMap;
	private Bitmap[] exeBMP;
	
	private clsTraining mTraining;
	
	/**
	 * In thousandths of the time-data unit: 1000 of it turn the pie 6 degrees, the same rate
	 * CalculateData gives one unit.
	 */
	private float fElapsed;
	/**
	 * Sets the ring colour, the active label's colour for 0 to 3, and, every 2 units, the bitmap
	 * frame and the shown line of a multi-line name.
	 */
	private long lExeTime;
	
	public int iActualHeight = 0;
	public int iActualWidth = 0;
	
	private TextView tviewStatus;
	
	private SurfaceHolder mHolder;
    
	/**
	 * Sizes, rects and bitmaps are only set in surfaceCreated, once a canvas exists to measure;
	 * the lint suppression covers the direct onDraw calls.
	 */
	@SuppressLint("WrongCall")
	public viewTimerGraph(Context context, clsTraining train, TextView tStatus) {
        super(context);
        mTraining = train;
        degreeValues = CalculateData(mTraining.GetTimeData());	// Laden der Werte für den Graphen
    	degreeNames = mTraining.GetNameData(); // Laden der Namen für die Felder
    	degreeColors = mTraining.GetColorData(context); // Laden der benötigten Farben für die Felder
    	tviewStatus = tStatus;
        
        setZOrderOnTop(true);
        
        lineBurnPaint.setColor(Color.RED);
        lineBurnPaint.setDither(true);
        lineBurnPaint.setColor(0x99FF0000);
        lineBurnPaint.setStyle(Paint.Style.STROKE);
        lineBurnPaint.setStrokeJoin(Paint.Join.ROUND);
        lineBurnPaint.setStrokeCap(Paint.Cap.ROUND);
        lineBurnPaint.setStrokeWidth(4);

        // Loading default typeface
        mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSansLight.ttf");

        exeTextPaint.setTypeface(mTypeface);
        
        mHolder = getHolder();

        mHolder.setFormat(PixelFormat.TRANSPARENT);

        final Context mContext = context;
        mHolder.addCallback(new SurfaceHolder.Callback() {
			
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
			
			public void surfaceCreated(SurfaceHolder holder) {
				Canvas c = null;
	            try {
	                c = getHolder().lockCanvas();
	                // UpdateGraphics draws under the same holder monitor, so their onDraw calls do
	                // not overlap.
	                synchronized (getHolder()) {
	                    if ( c != null ){
	                    	float fHeight = c.getHeight();
	                    	float fWidth = c.getWidth();
	                    	// Sizes scale with the canvas height against a 1298-pixel reference: a
	                    	// 649-pixel-tall canvas gives fScale 0.5 and 50-pixel big text.
	                    	float fScale = fHeight / 1298;
	                    	float fTextSpace = 100.0f * fScale;
	                    	
	                    	fTextPadding 	= 5.0f * fScale;
	                        fTextPadUp 		= 15.0f * fScale;
	                        fTextPadDown 	= 5.0f * fScale;
	                        
	                       	fTextBigSize 	= fTextSpace;
	                        fTextSmallSize 	= fTextSpace * 0.5f;
	                        
	                        centerMinPad 	= 150.f * fScale;
	                        centerOutPad 	= 10.f * fScale;
	                        
	                        if( iActualHeight == 0 ) {
	                        	iActualHeight 	= c.getHeight();
	                        	iActualWidth 	= c.getWidth();
	                        }
	                        
	                        centerY = fHeight * 0.5f;
	                		centerX = fWidth * 0.5f;
	                				
	                		centerFullRad = centerY - centerOutPad;
	                		
	                		// rectGrow is a square centred on centerX that leaves room for a big
	                		// label plus padding above and below.
	                		rectGrow.top 	= centerOutPad + fTextSpace;
	                		rectGrow.bottom = fHeight - (centerOutPad + fTextSpace);
	                		rectGrow.left   = centerX - (rectGrow.bottom - rectGrow.top)/2;
	                		rectGrow.right  = centerX + (rectGrow.bottom - rectGrow.top)/2;
	                		
	                		// rectDraw is rectGrow inset sideways by centerMinPad, kept within the
	                		// view width, then made square about centerY. At 2000 × 1298: rectGrow
	                		// spans 461..1539 by 110..1188, rectDraw 611..1389 by 260..1038.
	                		rectDraw.left = Math.max((rectGrow.left+centerMinPad), centerOutPad);
	                		rectDraw.right = Math.min((rectGrow.right-centerMinPad), (fWidth - centerOutPad));
	                		
	                		rectDraw.top = centerY - (rectDraw.right - rectDraw.left)/2;
	                		rectDraw.bottom = centerY + (rectDraw.right - rectDraw.left)/2;
	                		
	                		// Ring radius is half of rectDraw's height after removing one small
	                		// text line plus padding on each side, minus centerOutPad; in the
	                		// example (983 - 315) / 2 - 10 = 324, and the bitmap radius becomes
	                		// 320.
	                		centerOuterRad = rectDraw.bottom - (fTextPadDown + fTextSmallSize);
	                		centerOuterRad -= rectDraw.top + (fTextPadDown + fTextSmallSize);
	                		
	                		centerOuterRad = centerOuterRad / 2;
	                		
	                		centerOuterRad -= centerOutPad;

	                		centerRad = centerOuterRad - 4.0f*fScale;
	                		
	                		exeBMP = mTraining.getExeBitmaps(mContext, (int) centerRad);
	                		exeBMPMap = mTraining.getExeBitmapMap();
	                		
	                		centerFullPaint.setColor(Color.argb(40, 255, 255, 255));
	                		
		                	// The sweep gradient runs clockwise from three o'clock, transparent
		                	// for half a turn and then fading to opaque black, so the background
		                	// wedge from 180 to 315 degrees darkens toward the red line.
		                	int gradCols[] = new int[3];
		                	gradCols[0] = Color.argb(0, 0, 0, 0);
		                	gradCols[1] = Color.argb(0, 0, 0, 0);
		                	gradCols[2] = Color.argb(255, 0, 0, 0);
	                        Shader gradient = new SweepGradient(centerX, centerY, gradCols, new float[]{0,0.5f,1} );
	                        centerFullPaint.setShader(gradient);

	                		onDraw(c);
	                    }		                
	                }		                
	            } finally {
	                // don't leak the surface if part of initialization fails
	                if (c != null) {
	                	getHolder().unlockCanvasAndPost(c);
	                }
	            }
			}
			
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				UpdateGraphics((long) fElapsed, lExeTime);
			}
		});
        
        
       }

    
    @Override
    protected void onDraw(Canvas canvas) {
        // A locked canvas need not hold empty pixels, so it is cleared to transparent before
        // anything is drawn.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        
        DrawPie(canvas);
        DrawTimer(canvas);
        tviewStatus.setText(mTraining.sTitle);
        
    }
    
    /**
     * currAngle, the first segment's leading edge, starts at 315 (the red line) and grows 6
     * degrees per 1000 of fElapsed; each segment spans back from its leading edge by its size, the
     * next one starting where it ends, and only the part within -45..315 is drawn. With fElapsed
     * 10000 the edge sits at 375, so a 180-degree first segment shows from 195 to 315.
     */
    private void DrawPie(Canvas canvas){
        // initial clockwise angle of the first arc
		
    	float currAngle = 360 + (fElapsed/1000)*6 + fOffset;
    	
    	currRect.top = centerY - centerFullRad;
    	currRect.left = centerX - centerFullRad;
    	currRect.bottom = centerY + centerFullRad;
    	currRect.right = centerX + centerFullRad;
    		
    	canvas.drawArc(currRect, 180, (180+fOffset), true, centerFullPaint);
    	
        for(int i=0; i < degreeValues.length; i++)
        {
            //set proper color
            mainPaint.setColor(degreeColors[i]);
            
            //calculate clockwise angle of current arc
            float tAngle = currAngle - degreeValues[i];
            
            currRect.set( rectDraw );
            
            //calculate how far the arc has grown towards the grow rect
            float tDelta = Math.max(0, Math.min((fBigAngleFull - currAngle) / (fBigAngleFull - fBigAngleStart), 1));
            
            //interpolate the arc rect between draw rect and grow rect
            if( currAngle > fBigAngleStart ){
                // A leading edge at 245 gives tDelta (270 - 245) / 50 = 0.5, halfway between the
                // rects; at 270 or beyond tDelta is 0 (rectGrow), and at 220 or below it is 1,
                // which keeps DrawText on rectDraw.
                currRect.top 	= (rectDraw.top 	 * tDelta) + (rectGrow.top 	 * (1 - tDelta));
                currRect.left 	= (rectDraw.left 	 * tDelta) + (rectGrow.left 	 * (1 - tDelta));
                currRect.right 	= (rectDraw.right 	 * tDelta) + (rectGrow.right 	 * (1 - tDelta));
                currRect.bottom = (rectDraw.bottom * tDelta) + (rectGrow.bottom 	 * (1 - tDelta));
            }
            
            if( currAngle > 360 + fOffset ) mainPaint.setAlpha(190);
            else mainPaint.setAlpha(100);
            
            if(currAngle >= fOffset && currAngle <= 360 + fOffset) {
            	if( tAngle >= fOffset ) {
	            	canvas.drawArc (currRect,
	            			tAngle,
	            			degreeValues[i], 
	            			true, mainPaint);
	    	        DrawText(canvas, degreeNames[i], tAngle, degreeValues[i], tDelta, i );
            	} else {
                	// Trailing edge before -45: a 90-degree segment with leading edge 0 shows
                	// -45..0, a sweep of 90 - (-45 + 90) = 45.
                	canvas.drawArc (currRect,
                			fOffset,
                			degreeValues[i] - ( fOffset - tAngle ) ,
                			true, mainPaint);
                	DrawText(canvas, degreeNames[i], fOffset, degreeValues[i] - ( fOffset - tAngle ), tDelta, i );
            	}
            } else if( tAngle <= 360 + fOffset && currAngle >= 360 + fOffset ) {
            	// Segment crossing the red line: only its trailing part up to 315 remains, the
            	// rest having rotated past.
            	canvas.drawArc (currRect,
            			tAngle,
            			360 + fOffset - tAngle,
            			true, mainPaint);
            	DrawText(canvas, degreeNames[i], tAngle, 360 + fOffset - tAngle, tDelta, i );
            } else if( tAngle <= fOffset && currAngle >= fOffset ) {
            	canvas.drawArc (currRect,
            			fOffset,
            			currAngle - fOffset,
            			true, mainPaint);
            	DrawText(canvas, degreeNames[i], fOffset, currAngle - fOffset, tDelta, i );
            }
    		        
            currAngle -= degreeValues[i];
                    }    	
    }
    
    private void DrawTimer(Canvas canvas){
    	
	     if (lExeTime < 4)  centerOutPaint.setColor(Color.RED);
	     else centerOutPaint.setColor(Color.GRAY);
    	
	     canvas.drawLine(centerX, centerY, centerX + centerFullRad*(fLinXOff), centerY + centerFullRad*(fLinYOff), lineBurnPaint);
	     
	     canvas.drawCircle(centerX, centerY, centerOuterRad, centerOutPaint);
	    
	     int cIndB = mTraining.getCurrExe();
	     
	     // Casts bind first, so index = start + (lExeTime / 2) % count: row {4, 3} with lExeTime 7
	     // gives 4 + 3 % 3, so exeBMP[4]; frames change every 2 units.
	     int cInd = exeBMPMap[cIndB][0] + (int)lExeTime/2 % exeBMPMap[cIndB][1];
	     
	     // Offset by centerRad so that a bitmap 2 × centerRad wide is centred in the ring.
	     canvas.drawBitmap(exeBMP[cInd],  centerX - centerRad, centerY - centerRad, bitmapPaint);
	     
	     
    }
    
    private void DrawText(Canvas canvas, String tText, float startAng, float sweepAng, float delta, int iExe){
        pathText.reset();
        
        rectText.top 	= (rectDraw.top 	 * delta) + (rectGrow.top 	 * (1 - delta));
        rectText.left 	= (rectDraw.left 	 * delta) + (rectGrow.left 	 * (1 - delta));
        rectText.right 	= (rectDraw.right 	 * delta) + (rectGrow.right 	 * (1 - delta));
        rectText.bottom = (rectDraw.bottom * delta) + (rectGrow.bottom 	 * (1 - delta));
        
        // A drawn arc ending within 0.01 degree of 315 touches the red line, so it is the active
        // segment and gets the big label; the tolerance absorbs float error.
        if( startAng + sweepAng >= (360 + fOffset - 0.01f) ){
        	
        	// As lExeTime counts 3, 2, 1, 0 the big label grows brighter and redder, ending pure
        	// red at 0.
        	switch( (int) lExeTime ){
        	case 0: 
        		exeTextPaint.setColor( Color.rgb(255,0,0) );
        		break;
        	case 1:
        		exeTextPaint.setColor( Color.rgb(255,100,100) );
        		break;
        	case 2:
        		exeTextPaint.setColor( Color.rgb(200,100,100) );
        		break;
        	case 3:
        		exeTextPaint.setColor( Color.rgb(180,100,100) );
        		break;
        	 default:
        		exeTextPaint.setColor( Color.rgb(255,255,255) );
             	break;
        	} 
	        exeTextPaint.setTextSize(fTextBigSize);
	        rectText.top -= fTextPadUp;
	        rectText.left -= fTextPadUp;
	        rectText.right += fTextPadUp;
	        rectText.bottom += fTextPadUp;
        } else {
        	// Small labels sit on a rect shrunk by one text height plus padding so the glyphs fall
        	// inside the segment, while big labels sit on a rect enlarged outward.
        	exeTextPaint.setColor( Color.rgb(255,255,255) );
	        exeTextPaint.setTextSize(fTextSmallSize);
	        rectText.top += (fTextPadDown + fTextSmallSize);
	        rectText.left += (fTextPadDown + fTextSmallSize);
	        rectText.right -= (fTextPadDown + fTextSmallSize);
	        rectText.bottom -= (fTextPadDown + fTextSmallSize);
        }
        
        fTextRadius = (rectText.right - rectText.left) * 0.5f;
       String sText ;
       if(tText.contains("\n")){
    	   
	    String[] sParts = tText.replace("\r", "").split("\n");
	    int cInd = (int) lExeTime/2 % sParts.length;
	    if(cInd < sParts.length){
	    	sText = sParts[cInd];
	    } else {
	    	sText = sParts[0];
	    }
       } else {
    	  sText = tText; 
       }
       // Text width converted to degrees of the label circle, with pi taken as 3.141: 100 pixels
       // on radius 200 take about 28.7 degrees.
       float inOffset = (360*exeTextPaint.measureText(sText, 0, sText.length()))/((2*fTextRadius) * (float)3.141);
       float upOffset = 360 - ((inOffset*0.5f) + 90);
       
       float sweepOffset = Math.min(sweepAng, fTextPadding + inOffset);
       // The label sits against the leading edge but starts no later than upOffset, which centres
       // it on 270 (the top), unless that precedes the segment start. A segment 135..315 with
       // inOffset 28.7 and padding 5 gets sweep 33.7 and start 281.3, pulled back to 255.7.
       float startOffset = startAng + sweepAng - sweepOffset;      
       if( startOffset > upOffset) startOffset = Math.max(upOffset, startAng);
       
       pathText.addArc(rectText, startOffset , sweepOffset );
       
       canvas.drawTextOnPath(sText, pathText, 0,0, exeTextPaint);
    }
 
    /**
     * Stores the times and draws one frame at once; before the surface exists lockCanvas yields
     * null, so only the times are kept for the next draw.
     */
    @SuppressLint("WrongCall")
    public void UpdateGraphics(long tTime, long rTime){
       	fElapsed = tTime;
       	lExeTime = rTime;
        Canvas c = null;
        
        try {
            c = getHolder().lockCanvas();
            synchronized (getHolder()) {
                if(c != null) onDraw(c);                   
            }
        } finally {
            if (c != null) {
            	getHolder().unlockCanvasAndPost(c);
            }
        }
        
    	
    	
    }
    
    //convert the section times to degrees (6 degrees per unit), in place
    private float[] CalculateData(float[] data)
    {
        // 10 becomes 60 degrees and 60 a full turn; the array passed in is the one returned.
        for (int i = 0; i < data.length; i++)
        	data[i] *= 6.f;

        return data;
    }
}
