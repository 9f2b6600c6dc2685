/*
 * Callback given the RecyclerView holder whose drag should begin.
 */
package app.touch;

import androidx.recyclerview.widget.RecyclerView;

public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
