package app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;

import java.util.List;

import app.ui.recyclerdecor.BaseListAdapter;

/**
 * Shows the quick chat answers as buttons.
 */
public class ChatAnswerAdapter extends BaseListAdapter
{
	private List<String> answers;

	public int getItemCount()
	{
		if (this.answers != null)
			return this.answers.size();
		return 0;
	}

	/**
	 * setAnswers(null) is allowed because getItemCount then returns 0, but a position past the end
	 * throws.
	 */
	public void bindAnswerViewHolder(ChatAnswerViewHolder paramChatAnswerViewHolder, int paramInt)
	{
		String str = (String)this.answers.get(paramInt);
		paramChatAnswerViewHolder.bind(str, paramInt);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder paramViewHolder, int paramInt)
	{
		bindAnswerViewHolder((ChatAnswerViewHolder)paramViewHolder, paramInt);
	}

	public ChatAnswerViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt)
	{
		View paramViewGroup1 = LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.list_item_chat_answer, paramViewGroup, false);
		return new ChatAnswerViewHolder(paramViewGroup1);
	}

	public void setAnswers(List<String> paramList)
	{
		this.answers = paramList;
	}

	public class ChatAnswerViewHolder extends RecyclerView.ViewHolder{

		private final Button button;

		public ChatAnswerViewHolder(View view)
		{
			super(view);
			// The root of the inflated layout must itself be a Button, or this cast throws.
			this.button = ((Button)view);
		}

		public void bind(String paramString, int paramInt)
		{
			this.button.setText(paramString);
			// Reports the button to the base class so it can attach its item handling.
			bindClick(this.button, paramInt);
		}
	}
}
