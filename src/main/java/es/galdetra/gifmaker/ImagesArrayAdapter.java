package es.galdetra.gifmaker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * Cells of the frame picker: each item's image in a size x size tile, tinted and numbered when
 * the item is selected.
 */
public class ImagesArrayAdapter extends ArrayAdapter<CapturedImagesActivity.Item> {

	private final int size;

	public ImagesArrayAdapter(Context context, ArrayList<CapturedImagesActivity.Item> items, int size) {
		super(context, 0, items);
		this.size = size;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CapturedImagesActivity.Item item = getItem(position);
		SelectableFrameLayout cell = new SelectableFrameLayout(getContext());
		cell.setLayoutParams(new GridView.LayoutParams(size, size));
		cell.setFilename(item.getFilename());
		cell.setImageBitmap(BitmapFactory.decodeFile(item.getFilename()));
		if (item.getImageSelected()) {
			cell.setColorFilter(Color.argb(60, 60, 60, 255));
			cell.setOrder(item.getOrder());
		}
		return cell;
	}
}
