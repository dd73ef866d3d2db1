/*
 * Inflates a body diagram into this FrameLayout and collects eleven part buttons and ten
 * reference-point views from it. After the children are drawn, it paints a connector from each
 * part button except the first to its matching reference point. The two lists are paired by
 * position: button i connects to reference point i-1. getBodyParts exposes the buttons, whose tags
 * equal their list index, so callers can attach listeners and identify which part was chosen.
 */
package com.ralvetia.fitapp.routine.exercises;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ralvetia.fitapp.R;

import java.util.ArrayList;
import java.util.List;

public class FitAppBodyView extends FrameLayout{

    /**
     * A single paint is reused for every connector and underline.
     */
    private Paint bluePaint;

    /**
     * The list index equals each button's tag; index 0 has no reference point and is never
     * connected.
     */
    private List<Button> bodyParts;
    private List<View> bodyPartsRefPoints;

    public FitAppBodyView(Context c){
        super(c);
        initView(c);
    }
    
    public FitAppBodyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context c) {
        LayoutInflater li = (LayoutInflater) c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated without a parent and then added as this view's only direct child.
        FrameLayout fl = (FrameLayout) li.inflate(R.layout.dialog_body, null);
        addView(fl);

        bodyParts = new ArrayList<Button>();
        bodyPartsRefPoints = new ArrayList<View>();
        
        Button b = (Button) fl.findViewById(R.id.buttonAll);
        b.setTag(0);
        bodyParts.add(b);
        b = (Button) fl.findViewById(R.id.buttonShoulder);
        b.setTag(1);
        bodyParts.add(b);
        b = (Button) fl.findViewById(R.id.buttonBack);
        b.setTag(2);
        bodyParts.add(b);
        b = (Button) fl.findViewById(R.id.buttonChest);
        b.setTag(3);
        bodyParts.add(b);
        b = (Button) fl.findViewById(R.id.buttonTriceps);
        b.setTag(4);
        bodyParts.add(b);
        b = (Button) fl.findViewById(R.id.buttonForearm);
        b.setTag(5);
        bodyParts.add(b);
        b = (Button) fl.findViewById(R.id.buttonBiceps);
        b.setTag(6);
        bodyParts.add(b);
        b = (Button) fl.findViewById(R.id.buttonAbs);
        b.setTag(7);
        bodyParts.add(b);
        b = (Button) fl.findViewById(R.id.buttonButt);
        b.setTag(8);
        bodyParts.add(b);
        b = (Button) fl.findViewById(R.id.buttonUpperLeg);
        b.setTag(9);
        bodyParts.add(b);
        b = (Button) fl.findViewById(R.id.buttonLowerLeg);
        b.setTag(10);
        bodyParts.add(b);

        // This order must follow bodyParts from index 1 onward. Adding a part means inserting into
        // both lists at matching positions, or dispatchDraw will join buttons to the wrong points.
        View rp = fl.findViewById(R.id.dialog_body_ReferencePointShoulder);
        bodyPartsRefPoints.add(rp);
        rp = fl.findViewById(R.id.dialog_body_ReferencePointBack);
        bodyPartsRefPoints.add(rp);
        rp = fl.findViewById(R.id.dialog_body_ReferencePointChest);
        bodyPartsRefPoints.add(rp);
        rp = fl.findViewById(R.id.dialog_body_ReferencePointTriceps);
        bodyPartsRefPoints.add(rp);
        rp = fl.findViewById(R.id.dialog_body_ReferencePointForearm);
        bodyPartsRefPoints.add(rp);
        rp = fl.findViewById(R.id.dialog_body_ReferencePointBiceps);
        bodyPartsRefPoints.add(rp);
        rp = fl.findViewById(R.id.dialog_body_ReferencePointAbs);
        bodyPartsRefPoints.add(rp);
        rp = fl.findViewById(R.id.dialog_body_ReferencePointButt);
        bodyPartsRefPoints.add(rp);
        rp = fl.findViewById(R.id.dialog_body_ReferencePointUpperLeg);
        bodyPartsRefPoints.add(rp);
        rp = fl.findViewById(R.id.dialog_body_ReferencePointLowerLeg);
        bodyPartsRefPoints.add(rp);

        Resources r = c.getResources();
        bluePaint = new Paint();
        bluePaint.setColor(r.getColor(R.color.theme_blue));
        bluePaint.setStrokeWidth(3);
        bluePaint.setStrokeJoin(Paint.Join.ROUND);
        bluePaint.setStrokeCap(Paint.Cap.ROUND);
        bluePaint.setAntiAlias(true);
        bluePaint.setDither(true);
        // The shadow has radius 2 and is offset one pixel downward.
        bluePaint.setShadowLayer(2, 0, 1, r.getColor(R.color.alpha_black));

        // Clears the ViewGroup default that skips this view's own drawing.
        this.setWillNotDraw(false);

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the lines land on top of the buttons and diagram.
        super.dispatchDraw(canvas);

        //get the global offset of this view
        int[] mOffset = new int[2];
        // Children report screen coordinates, so this view's own screen position is subtracted to
        // get canvas coordinates. For example, if the view is at (0,100) and a button is at
        // (40,300), the button is drawn at (40,200).
        this.getLocationOnScreen(mOffset);

        int[] bodyPos = new int[2];
        int[] refPos = new int[2];

        // draw a line under each body part button and connect it to its reference point
        for(int i = 1; i < bodyParts.size(); i++){
            Button current = bodyParts.get(i);
            current.getLocationOnScreen(bodyPos);
            View refPoint = bodyPartsRefPoints.get(i-1);
            refPoint.getLocationOnScreen(refPos);

            bodyPos[0] = bodyPos[0] - mOffset[0];
            bodyPos[1] = bodyPos[1] - mOffset[1];

            refPos[0] = refPos[0] - mOffset[0];
            refPos[1] = refPos[1] - mOffset[1];

            int bHeight;

            switch(i){
            default:
                // The underline sits at three quarters of the button height; a 40-pixel button
                // gets 40 - 10 = 30.
                bHeight = current.getHeight()-current.getHeight()/4;
                canvas.drawLine(bodyPos[0], bodyPos[1]+bHeight, bodyPos[0]+current.getWidth(), bodyPos[1]+bHeight, bluePaint);
                // Even indices connect from the underline's left end, odd indices from its right
                // end.
                if( i % 2 == 0){
                    canvas.drawLine(bodyPos[0], bodyPos[1]+bHeight, refPos[0], refPos[1], bluePaint);
                }else{
                    canvas.drawLine(bodyPos[0]+current.getWidth(), bodyPos[1]+bHeight, refPos[0], refPos[1], bluePaint);
                }
                break;
            // Indices 9 and 10 are underlined at the button's bottom edge instead, keeping the
            // same even/odd side rule.
            case 9:
            case 10:
                canvas.drawLine(bodyPos[0], bodyPos[1]+current.getHeight(), bodyPos[0]+current.getWidth(), bodyPos[1]+current.getHeight(), bluePaint);
                if( i % 2 == 0){
                    canvas.drawLine(bodyPos[0], bodyPos[1]+current.getHeight(), refPos[0], refPos[1], bluePaint);
                }else{
                    canvas.drawLine(bodyPos[0]+current.getWidth(), bodyPos[1]+current.getHeight(), refPos[0], refPos[1], bluePaint);
                }
                break;
            }

        }


    }

    /**
     * The field itself is returned, so changes to it alter what dispatchDraw iterates over.
     */
    public List<Button> getBodyParts(){
        return bodyParts;
    }

}
