/*
 * Inflates the body diagram layout and draws lines that tie each measurement label to a point on
 * the figure. initView collects nine labels and nine reference views in the same order and sets up
 * one shared paint. dispatchDraw draws the children first. Then, for each index, it underlines the
 * label at three quarters of its height and draws a line from one end of that underline to the
 * matching reference view. getBodyParts hands the labels to the fragment that fills in their
 * texts.
 */
package com.ralvetia.fitapp.measures;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvetia.fitapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Cuerpo de medidas de {@link com.ralvetia.fitapp.measures.FitAppMeasurePager}</p>
 * 
 *
 */
public class FitAppBodyMeasureView extends FrameLayout {

	/**
	 * Shared by every line dispatchDraw draws; it is set up once in initView.
	 */
	private Paint linePaint;
	
	/**
	 * The fixed order is shoulder, neck, chest, arms, forearm, hip, waist, calf, thigh. The
	 * fragment writes texts by these indexes.
	 */
	private List<TextView> bodyParts;
	
	/**
	 * Same order and length as bodyParts, because dispatchDraw pairs the two lists by index.
	 */
	private List<View> bodyPartsRefPoints;
	
	public FitAppBodyMeasureView(Context context) {
		super(context);
		initView(context);
	}
	
	public FitAppBodyMeasureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		FrameLayout layout;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (FrameLayout)inflater.inflate(R.layout.measures_body, null);
		addView(layout);
		
		bodyParts = new ArrayList<TextView>();
		bodyPartsRefPoints = new ArrayList<View>();
		
		// The order of these adds and of the reference adds below must match one for one, or
		// labels get wired to the wrong points.
		TextView part = (TextView)layout.findViewById(R.id.textShoulder);
		bodyParts.add(part);
		part = (TextView)layout.findViewById(R.id.textNeck);
		bodyParts.add(part);
		part = (TextView)layout.findViewById(R.id.textChest);
		bodyParts.add(part);
		part = (TextView)layout.findViewById(R.id.textArms);
		bodyParts.add(part);
		part = (TextView)layout.findViewById(R.id.textForearm);
		bodyParts.add(part);
		part = (TextView)layout.findViewById(R.id.textHip);
		bodyParts.add(part);
		part = (TextView)layout.findViewById(R.id.textWaist);
		bodyParts.add(part);
		part = (TextView)layout.findViewById(R.id.textCalf);
		bodyParts.add(part);
		part = (TextView)layout.findViewById(R.id.textThigh);
		bodyParts.add(part);
		
		View refPoint = null;
		refPoint = layout.findViewById(R.id.dialog_body_ReferencePointShoulder);
		bodyPartsRefPoints.add(refPoint);
		refPoint = layout.findViewById(R.id.dialog_body_ReferencePointNeck);
		bodyPartsRefPoints.add(refPoint);
		refPoint = layout.findViewById(R.id.dialog_body_ReferencePointChest);
		bodyPartsRefPoints.add(refPoint);
		refPoint = layout.findViewById(R.id.dialog_body_ReferencePointArm);
		bodyPartsRefPoints.add(refPoint);
		refPoint = layout.findViewById(R.id.dialog_body_ReferencePointForearm);
		bodyPartsRefPoints.add(refPoint);
		refPoint = layout.findViewById(R.id.dialog_body_ReferencePointHip);
		bodyPartsRefPoints.add(refPoint);
		refPoint = layout.findViewById(R.id.dialog_body_ReferencePointWaist);
		bodyPartsRefPoints.add(refPoint);
		refPoint = layout.findViewById(R.id.dialog_body_ReferencePointCalf);
		bodyPartsRefPoints.add(refPoint);
		refPoint = layout.findViewById(R.id.dialog_body_ReferencePointThigh);
		bodyPartsRefPoints.add(refPoint);
		
		Resources res = context.getResources();
		
		linePaint = new Paint();
		linePaint.setColor(res.getColor(R.color.body_theme));
		linePaint.setStrokeWidth(3f);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		linePaint.setShadowLayer(2f, 0f, 1f, res.getColor(R.color.alpha_black));
		
		setWillNotDraw(false);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first so the lines land on top of the labels and the figure.
		super.dispatchDraw(canvas);
		
		// This view's own screen position is subtracted from each child's position to get canvas
		// coordinates. For example, a view at (0,200) and a label at (40,260) give (40,60).
		int[] mOffset = new int[2];
		getLocationOnScreen(mOffset);
		
		int[] bodyPos = new int[2];
		TextView bodyPart;
		int[] refPos = new int[2];
		View refPoint;
		for(int i=0;i < bodyParts.size(); i++) {
			bodyPart = bodyParts.get(i);
			bodyPart.getLocationOnScreen(bodyPos);
			
			refPoint = bodyPartsRefPoints.get(i);
			refPoint.getLocationOnScreen(refPos);
			
			bodyPos[0] -= mOffset[0];
			bodyPos[1] -= mOffset[1];
			
			refPos[0] -= mOffset[0];
			refPos[1] -= mOffset[1];
			
			int bHeight = bodyPart.getHeight();
			// Uses integer division, so a height of 40 gives 40 - 10 = 30 and a height of 5 gives
			// 5 - 1 = 4.
			bHeight -= (bHeight / 4);
			
			canvas.drawLine(bodyPos[0], bodyPos[1] + bHeight, bodyPos[0] + bodyPart.getWidth(), bodyPos[1] + bHeight, linePaint);
			
			// Odd indexes (neck, arms, hip, calf) connect from the underline's left end and even
			// ones from its right end. Each line ends at the reference view's top-left corner.
			if((i % 2) != 0)
				canvas.drawLine(bodyPos[0], bodyPos[1] + bHeight, refPos[0], refPos[1], linePaint);
			else
				canvas.drawLine(bodyPos[0] + bodyPart.getWidth(), bodyPos[1] + bHeight, refPos[0], refPos[1], linePaint);
		}
	}
	
	/**
	 * Returns the field itself, so texts set through it show on these labels.
	 */
	public List<TextView> getBodyParts() {
		return bodyParts;
	}
}
