/*
 * Shows a list of answer strings as buttons in a RecyclerView. Each row's root view is a Button
 * whose text is one answer, and bindClick receives that button together with its row position. The
 * list is set from outside through setAnswers and is read again on every bind.
 */
package app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;

import java.util.List;

import app.ui.recyclerdecor.BaseListAdapter;

public class ChatAnswerAdapter extends BaseListAdapter
{
	private List<String> answers;

	public int getItemCount()
	{
		if (this.answers != null)
			return this.answers.size();
		return 0;
	}

	public void bindAnswerViewHolder(ChatAnswerViewHolder holder, int position)
	{
		holder.bind(this.answers.get(position), position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindAnswerViewHolder((ChatAnswerViewHolder)holder, position);
	}

	public ChatAnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ChatAnswerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_answer, parent, false));
	}

	public void setAnswers(List<String> answers)
	{
		this.answers = answers;
	}

	public class ChatAnswerViewHolder extends RecyclerView.ViewHolder{

		private final Button button;

		public ChatAnswerViewHolder(View view)
		{
			super(view);
			// The inflated row layout must have a Button as its root, or this cast fails.
			this.button = ((Button)view);
		}

		public void bind(String answer, int position)
		{
			this.button.setText(answer);
			bindClick(this.button, position);
		}
	}
}
