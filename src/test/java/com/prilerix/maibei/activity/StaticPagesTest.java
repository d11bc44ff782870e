/*
 * Checks the pages that show fixed pictures: the three home banner slides and the pages they open,
 * and the install, delivery, collection and invoice pages. Slides are found by the image URL kept
 * in their picture's tag. Pictures are checked by getting a bitmap of nonzero size. The invoice
 * sections are read as one string of visibilities, so a whole state is compared in one assertion.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;

import org.junit.Test;

public class StaticPagesTest extends AppTestSupport {

	@Test
	public void bannerSlidesOpenTheirPagesWithPictures() {
		MainActivity main = start(MainActivity.class);
		ViewGroup banner = (ViewGroup) main.findViewById(R.id.vp_item_home);
		waitUntil(() -> banner.getChildCount() > 0);
		idle(3000); // the banner turns to its second slide; the slides on both sides are built

		// performClick must return true, proving the slide has a listener, before follow looks for
		// the page it started.
		assertTrue(slide(banner, "slide1.png").performClick());
		AdvertiseVipActivity vip = follow(main, AdvertiseVipActivity.class);
		assertPictures(vip, R.id.iv_advertise_vip_1, R.id.iv_advertise_vip_2, R.id.btn_adv_zc);
		click(vip, R.id.btn_adv_zc);
		follow(vip, RegActivity.class);

		assertTrue(slide(banner, "slide2.png").performClick());
		InviteVipActivity invite = follow(main, InviteVipActivity.class);
		assertPictures(invite, R.id.iv_invite_vip_1, R.id.iv_invite_vip_2, R.id.iv_invite_vip_3);
		click(invite, R.id.iv_invite_vip_2);
		assertEquals("此功能正在开发中", lastToast());

		assertTrue(slide(banner, "slide3.png").performClick());
		assertPictures(follow(main, AdvActivity.class), R.id.iv_adv_advertise);
	}

	@Test
	public void otherPagesShowTheirPicturesAndInvoiceKindsSwitch() {
		assertPictures(start(InstallActivity.class), R.id.iv_install_pic1, R.id.iv_install_pic2, R.id.iv_install_pic3);
		assertPictures(start(DeliveryActivity.class), R.id.iv_delivery_pic1, R.id.iv_delivery_pic2, R.id.iv_delivery_pic3);
		assertEquals("您还没有收藏任何商品", text(start(CollectionActivity.class), R.id.tv_collection_nocollection));

		// the invoice kinds: paper and electronic ask for a title and content, VAT only for the tag
		InvoiceActivity invoice = start(InvoiceActivity.class);
		click(invoice, R.id.tv_value_added);
		// sections lists title, content and tag in that order; the VAT kind shows only the tag.
		assertEquals("GONE GONE VISIBLE", sections(invoice));
		click(invoice, R.id.tv_invoice_electronic);
		assertEquals("VISIBLE VISIBLE GONE", sections(invoice));
		click(invoice, R.id.tv_value_added);
		click(invoice, R.id.tv_invoice_paper);
		assertEquals("VISIBLE VISIBLE GONE", sections(invoice));
		for (int id : new int[] { R.id.tv_invoice_paper, R.id.tv_invoice_electronic, R.id.tv_value_added }) {
			// Each kind's tab background must be a bitmap of nonzero size; assertShows fails on
			// any other drawable type.
			assertShows(invoice.findViewById(id).getBackground());
		}
	}

	/** The banner's picture for the slide image of that name. */
	private static View slide(ViewGroup banner, String name) {
		for (int i = 0; i < banner.getChildCount(); i++) {
			View picture = banner.getChildAt(i).findViewById(R.id.iv_item_home_viewpager);
			// String.valueOf turns a null tag into the text null, which never ends with a slash
			// and a name, so an untagged slide is skipped instead of throwing.
			if (String.valueOf(picture.getTag()).endsWith("/" + name)) {
				return picture;
			}
		}
		// Reached when no built slide carries that image, for example when the banner has not yet
		// built the slides next to the current one.
		throw new AssertionError("no slide " + name);
	}

	private static void assertPictures(Activity page, int... ids) {
		for (int id : ids) {
			assertShows(((ImageView) page.findViewById(id)).getDrawable());
		}
	}

	private static void assertShows(Drawable drawable) {
		// The cast throws ClassCastException for a drawable that is not a BitmapDrawable, and a
		// null drawable throws NullPointerException, so either fails the test.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		assertTrue(bitmap.getWidth() > 0 && bitmap.getHeight() > 0);
	}

	private static String sections(InvoiceActivity invoice) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.ll_invoice_title, R.id.ll_invoice_content, R.id.ll_invoice_tag }) {
			int v = invoice.findViewById(id).getVisibility();
			// Joins the states with single spaces, e.g. GONE, GONE, VISIBLE gives "GONE GONE
			// VISIBLE"; any value other than VISIBLE or GONE is written as INVISIBLE.
			sb.append(sb.length() > 0 ? " " : "").append(v == View.VISIBLE ? "VISIBLE" : v == View.GONE ? "GONE" : "INVISIBLE");
		}
		return sb.toString();
	}
}
