/*
 * Lists files as rows, each with a title and a remove-photo icon, built from a Pair whose first
 * element is the shown title and whose second is the file key. The favorite and selected key
 * lists, set from outside, decide each title's color and whether the icon is dimmed and clickable.
 * Clicks on the title or the icon are passed to a FileActionListener as row positions. Rows are
 * read from the lists at bind time, so changes show only after the rows are rebound.
 */
package app.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.BitmapUtils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import app.ui.recyclerdecor.BaseListAdapter;

public class FileListAdapter extends BaseListAdapter
{
	private Context context;
	/**
	 * Raw Pair type: bind casts both first and second to String, so both must hold strings.
	 */
	private List<Pair> files = new ArrayList();
	private List<String> favoriteFiles = new ArrayList();
	private FileActionListener listener;
	/**
	 * Unlike the other lists, this one may stay null; colorFor and isSelected check it for null
	 * and for empty.
	 */
	private List<String> selectedFiles;

	public FileListAdapter(Context context)
	{
		this.context = context;
	}

	public int getItemCount()
	{
		if (this.files != null)
			return this.files.size();
		return 0;
	}

	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindFileViewHolder((FileViewHolder)holder, position);
	}

	public void bindFileViewHolder(FileViewHolder holder, int position)
	{
		holder.bind(this.files.get(position), position);
	}

	public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_file, parent, false));
	}

	public void setFiles(List<Pair> files)
	{
		// A null list becomes an empty one, giving zero rows.
		if (files == null)
			files = new ArrayList();
		this.files = files;
	}

	public void setListener(FileActionListener listener)
	{
		this.listener = listener;
	}

	public void setFavoriteFiles(List<String> favoriteFiles)
	{
		// A null list becomes an empty one, because colorFor calls contains on it without a null
		// check.
		if (favoriteFiles == null)
			favoriteFiles = new ArrayList();
		this.favoriteFiles = favoriteFiles;
	}

	public void setSelectedFiles(List<String> selectedFiles)
	{
		this.selectedFiles = selectedFiles;
	}

	public static abstract interface FileActionListener
	{
		public abstract void onPhotoImageClick(int position);

		public abstract void onPhotoTitleClick(int position);
	}

	class FileViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView titleView;

		private final ImageView imageView;

		public FileViewHolder(View view)
		{
			super(view);
			this.titleView = view.findViewById(R.id.order_statistics_remove_photo_title);
			this.imageView = view.findViewById(R.id.order_statistics_remove_photo_img);
		}

		/**
		 * The first color is used only when a selection exists and the file is neither selected
		 * nor a favorite. For example, with selected [a] and favorites [b], file c gets
		 * favorite_heart_color while a and b get add_photo_link_color. With no selection, every
		 * file gets add_photo_link_color.
		 */
		private int colorFor(String file)
		{
			return ContextCompat.getColor(TaxophoneApplication.instance(), selectedFiles != null && !selectedFiles.isEmpty() && !selectedFiles.contains(file) && !favoriteFiles.contains(file) ? R.color.favorite_heart_color : R.color.add_photo_link_color);
		}

		private boolean isSelected(String file)
		{
			return (FileListAdapter.this.selectedFiles != null) && (!FileListAdapter.this.selectedFiles.isEmpty()) && (FileListAdapter.this.selectedFiles.contains(file));
		}

		private void onTitleClick(int position, View view)
		{
			FileListAdapter.this.listener.onPhotoTitleClick(position);
		}

		private void onImageClick(boolean selected, int position, View view)
		{
			// Clicks on the icon of a selected file are ignored.
			if (!selected)
				FileListAdapter.this.listener.onPhotoImageClick(position);
		}

		void bind(Pair item, final int position)
		{
			// Empty titles are skipped, and the holder's old title, alpha and click listeners are
			// cleared.
			if ((item != null) && (!((String)item.first).isEmpty()))
			{
				this.titleView.setText((CharSequence)item.first);
				this.titleView.setTextColor(colorFor((String)item.second));

				Drawable drawable = BitmapUtils.createStateSelector(FileListAdapter.this.context, R.drawable.ic_remove_photo, R.color.accent, R.color.accent_darken);
				this.imageView.setImageDrawable(drawable);
				if (FileListAdapter.this.listener != null)
				{
					this.titleView.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							FileViewHolder.this.onTitleClick(position, view);
						}
					});
					// The selected state is captured when the row is bound, so the click handler
					// keeps that value even if the selection changes before the click.
					final boolean selected = isSelected((String)item.second);
					this.imageView.setAlpha(selected ? .25F : 1.0F);
					this.imageView.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							FileViewHolder.this.onImageClick(selected, position, view);
						}
					});
				}
			}
			else
			{
				this.titleView.setText("");
				this.titleView.setOnClickListener(null);
				this.imageView.setOnClickListener(null);
				this.imageView.setAlpha(1.0F);
			}
		}
	}
}
