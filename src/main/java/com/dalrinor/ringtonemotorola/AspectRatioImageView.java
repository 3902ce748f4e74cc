package com.dalrinor.ringtonemotorola;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Kelas AspectRatioImageView digunakan untuk memodifikasi ImageView dengan cara
 * menyesuaikan lebar atau tinggi images secara proporsional untuk menyesuaikan layar.  
 * Dengan kelas ini, misalnya, jika terdapat masalah ukuran pada layar
 * yang menyebabkan gambar bitmap besar meluap keluar dari tepi-tepi Layar. 
 * Kelas ini menggunakan atribut id Layar dari layar induk sebagai referensi
 * saat melakukan sistem pengukuran perhitungan ulang.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentId; // Layar induk
	private final double widthRatio; // Lebar skalaisasi gambar; 1 ="tidak ada perubahan"
	private final double heightRatio; // Tinggi skalaisasi gambar; 1 ="tidak ada perubahan"

	/**
	 * Equivalent ke AspectRatioImageView(Context context, AttributeSet attrs, 0).
	 * 
	 * @param context Konteks dari mana aplikasi digunakan
	 * @param attrs Set atribut berupa lebar dan tinggi
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Ini digunakan untuk mengembalikan identifier untuk layar induk
	 * serta lebar dan tinggi relatif terhadap lebar dan tinggi dari layar induk.
	 * Nilai 1 = itu artinya tidak ada perubahan.
	 * 
	 * @param context Konteks dari mana aplikasi digunakan
	 * @param attrs Set atribut berupa lebar dan tinggi
	 * @param defStyle Style bawaan
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The adjust attribute is a bit set: bit 1 turns on height adjustment and bit 2 turns on
		// width adjustment, so a value of 3 turns on both.
		adjustHeight =	(ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustWidth = 	(ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 means no parent reference, and onMeasure then skips the parent lookup.
		parentId =		ta.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio =	ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1); // defaultnya 1
		heightRatio =	ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1); // defaultnya 1
		
		// All reads must come before recycle, because the TypedArray may not be used after it.
		ta.recycle();
	}
	
	/**
	 * Mengukur gambar sesuai rasio aspek drawable, dibatasi oleh ukuran layar induk yang diskalakan.
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		final int lp = getPaddingLeft() + getPaddingRight();
		final int tp = getPaddingTop() + getPaddingBottom();
		
		// ukuran sebenarnya
		double actualWidth = MeasureSpec.getSize(widthSpec) - lp;
		double actualHeight = MeasureSpec.getSize(heightSpec) - tp;
		
		// size of image's container
		double scaledParentWidth = -1, scaledParentHeight = -1;
		// The lookup only runs when a parent id is set and at least one ratio differs from 1. With
		// both ratios at 1 there is never a cap, even if a parent id is given.
		if (parentId != -1 && !(widthRatio == 1 && heightRatio == 1)) {
			
			ViewParent parent = this.getParent();
			// The walk stops at the first ancestor whose id matches. If none matches up to the
			// window root, which is no View, the sizes from the specs are kept.
			while (parent instanceof View) {
				
				final View searchParent = (View) parent;
				
				if (searchParent.getId() == parentId) {
					
					double pw = -1, ph = -1;
					final ViewGroup.LayoutParams vgl = searchParent.getLayoutParams();
					if (vgl != null) {
						
						// konfirmasi jika ukuran yang ditetapkan dalam layout.xml
						if (vgl.width > 0)	pw = vgl.width;
						else				pw = searchParent.getMeasuredWidth();
						
						// Example: a parent width of 1000 with widthRatio 0.5 and 20 px of
						// horizontal padding gives 480.
						scaledParentWidth = (pw * widthRatio) - lp;
	
						if (vgl.height > 0)	ph = vgl.height;
						else				ph = searchParent.getMeasuredHeight();
						
						scaledParentHeight = (ph * heightRatio) - tp;
					}
					
					// The cap can only shrink the available size, never enlarge it. A scaled size
					// of zero or less is ignored.
					if (scaledParentWidth > 0 && actualWidth > scaledParentWidth)	actualWidth = scaledParentWidth;
					if (scaledParentHeight > 0 && actualHeight > scaledParentHeight)actualHeight = scaledParentHeight;
					
					break;
				}
				
				parent = searchParent.getParent();
			}

		}
		
		final Drawable dr = getDrawable();
		if (dr != null) {
			
			if (adjustWidth && adjustHeight) { // Adjust both width and height to maximize image resolution
				
				double drawableWidth = dr.getIntrinsicWidth();
				double drawableHeight = dr.getIntrinsicHeight(); 
				
				// Drawables with no intrinsic size report -1, so they fall through to the default
				// measurement below.
				if (drawableWidth > 0 && drawableHeight > 0) {
					
					// Hitung skala faktor agar image sesuai dengan ukuran di layar 
					double xScale = Math.abs(actualWidth / drawableWidth);
					// abs keeps the scale non-negative when padding exceeds the spec size.
					double yScale = Math.abs(actualHeight / drawableHeight);
					// The smaller scale makes the image fit inside both limits. Example: a 200x100
					// drawable in 400x400 gives scales 2 and 4, so 2 is used, giving 400x200 plus
					// padding.
					double scale = Math.min(xScale, yScale);
					
					// Ambil ukuran image di layar
					// Rumus:  scaledDimension  = dimension * scale 
					int width = (int) (drawableWidth * scale + 0.5) + lp;
					int height = (int) (drawableHeight * scale + 0.5) + tp;
					
					// Defaultnya width dan height dari frameworks
					// akan dipanggil. Ubah ukuran layout secara dinamis
					// untuk mendapatkan hasil seperti ukuran ditetapkan oleh kelas ini.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthSpec, heightSpec);
			}
			else if (adjustHeight) { // Adjust height to fit ratio
				
				// lebar
				double drawableWidth = dr.getIntrinsicWidth();
				if (drawableWidth > 0) {
					
					// Ambil ukuran image di layar
					// Rumus: scaledDimension  = dimension * scale  
					double drawableHeight = dr.getIntrinsicHeight(); 
					// Height follows the available width, and the width spec is passed through
					// unchanged. Example: width 300 with a 200x100 drawable gives a height of 150
					// plus padding.
					int height = (int) (0.5 + actualWidth * drawableHeight / drawableWidth) + tp;
					
					// Defaultnya width dan height dari frameworks
					// akan dipanggil. Ubah ukuran layout secara dinamis
					// untuk mendapatkan hasil seperti ukuran ditetapkan oleh kelas ini.
					super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthSpec, heightSpec);
			}
			else if (adjustWidth) { // Adjust width to fit ratio
				
				// tinggi
				double drawableHeight = dr.getIntrinsicHeight();
				
				if (drawableHeight > 0) {
					
					// Ambil ukuran image di layar
					// Rumus: scaledDimension  = dimension * scale  
					double drawableWidth = dr.getIntrinsicWidth();  
					// Width follows the available height, and the height spec is passed through
					// unchanged. Example: height 300 with a 200x100 drawable gives a width of 600
					// plus padding.
					int width = (int) (0.5 + actualHeight * drawableWidth / drawableHeight) + lp;
					
					// Defaultnya width dan height dari frameworks
					// akan dipanggil. Ubah ukuran layout secara dinamis
					// untuk mendapatkan hasil seperti ukuran ditetapkan oleh kelas ini.
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
					return;
				}
				super.onMeasure(widthSpec, heightSpec);
			}
			else { // No adjustments are enabled
				super.onMeasure(widthSpec, heightSpec);
			}
		}
		else {
			super.onMeasure(widthSpec, heightSpec);
		}
	}
}
