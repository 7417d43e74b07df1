package quavonix.opera.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's intrinsic aspect ratio. The available size can also be capped
 * to a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{
	/** Scale the image's width? */
	private final boolean scaleWidth;
	
	/** Scale the image's height? */
	private final boolean scaleHeight;
	
	/** The ID of an ancestor view usually holding this one */
	private final int parentId;
	
	/** The multiplier to apply to the width of the anchor/parent view to compute this view's width */
	private final double widthRatio;
	
	/** The multiplier to apply to the height of the anchor/parent view to compute this view's height */
	private final double heightRatio;
	
	public AspectRatioImageView( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}
	
	public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		TypedArray array = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );
		// The adjust attribute holds the scale mode flags: 1 = width, 2 = height
		scaleWidth = ( array.getInt( R.styleable.AspectRatioImageView_adjust, 0 ) & 1 ) == 1;
		scaleHeight = ( ( array.getInt( R.styleable.AspectRatioImageView_adjust, 0 ) & 2 ) == 2 );
		// -1 means no ancestor is configured, and that turns off the ancestor cap.
		parentId = array.getResourceId( R.styleable.AspectRatioImageView_parentView, -1 );
		widthRatio = array.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0f );
		heightRatio = array.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0f );
		array.recycle();
	}
	
	@Override protected void onMeasure( int w, int h )
	{
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		
		double wAvl = MeasureSpec.getSize( w ) - paddingX;
		double hAvl = MeasureSpec.getSize( h ) - paddingY;
		
		// If a parent view is defined and users wants us to resize to a fraction of its size, do that
		if( parentId != -1 && ( widthRatio != 1 || heightRatio != 1 ) )
		{
			// Go up the hierarchy of ancestors to find the reference view
			ViewParent parentView = getParent();
			// The search stops at the root, whose parent is not a View. If no ancestor matches, no
			// cap is applied.
			while( parentView instanceof View )
			{
				View v = ( View ) parentView;
				
				// This is the one
				if( v.getId() == parentId )
				{
					ViewGroup.LayoutParams param = v.getLayoutParams();
					if( param != null )
					{
						/*
						 * Take the ancestor's size, multiply it by the ratio
						 * and remove the padding
						 */
						double pW = param.width > 0 ? param.width : v.getMeasuredWidth();
						// A positive layout size is a fixed pixel size; otherwise the last
						// measured size is used. Example: 400 px wide, ratio 0.5, padding 20 gives
						// a cap of 180. The cap only applies when it is positive and smaller.
						double oW = ( pW * widthRatio - paddingX );
						double pH = param.height > 0 ? param.height : v.getMeasuredHeight();
						double oH = ( pH * heightRatio - paddingY );
						if( oW > 0 && wAvl > oW )
						{
							wAvl = oW;
						}
						if( oH > 0 && hAvl > oH )
						{
							hAvl = oH;
						}
					}
					break;
				}
				
				// Go up the hierarchy
				parentView = v.getParent();
			}
			
		}
		
		Drawable d = getDrawable();
		if( d != null )
		{
			if( scaleWidth && scaleHeight )
			{
				double wI = d.getIntrinsicWidth();
				double hI = d.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1, so default measuring is used.
				if( wI <= 0 || hI <= 0 )
				{
					super.onMeasure( w, h );
					return;
				}
				
				// The smaller factor keeps both sides inside the space. Example: a 200x100
				// drawable in 300x300 gives k = min(1.5, 3) = 1.5, so 300x150 plus padding.
				// Math.abs keeps k non-negative when padding exceeds the size.
				double k = Math.min(
					Math.abs( wAvl / wI ),
					Math.abs( hAvl / hI )
				);
				
				w = MeasureSpec.makeMeasureSpec( ( int )( wI * k + 0.5f ) + paddingX, MeasureSpec.EXACTLY );
				h = MeasureSpec.makeMeasureSpec( ( int )( hI * k + 0.5f ) + paddingY, MeasureSpec.EXACTLY );
				super.onMeasure( w, h );
			}
			else if( scaleWidth )
			{
				double wI = d.getIntrinsicWidth();
				
				if( wI <= 0 )
				{
					super.onMeasure( w, h );
					return;
				}
				
				double hI = d.getIntrinsicHeight();
				// Only the height is forced; the width spec passes through. Example: 300
				// available, 200x100 drawable gives 150 plus padding.
				h = MeasureSpec.makeMeasureSpec( ( int )( wAvl * hI / wI + 0.5f ) + paddingY, MeasureSpec.EXACTLY );
				super.onMeasure( w, h );
			}
			else if( scaleHeight )
			{
				double hI = d.getIntrinsicHeight();
				
				if( hI <= 0 )
				{
					super.onMeasure( w, h );
					return;
				}
				
				double wI = d.getIntrinsicWidth();
				w = MeasureSpec.makeMeasureSpec( ( int )( hAvl * wI / hI + 0.5f ) + paddingX, MeasureSpec.EXACTLY );
				super.onMeasure( w, h );
			}
			else
			{
				super.onMeasure( w, h );
			}
		}
		else
		{
			super.onMeasure( w, h );
		}
	}
}
