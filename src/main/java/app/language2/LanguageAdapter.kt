/*
 * Shows selectable languages in a RecyclerView, each row titled with the language's own name.
 * formatLanguageName turns a Language into display text. The view holder binds that text and a
 * text direction, then colors the row and attaches a click only to rows that may be chosen. Which
 * coloring rule applies is read from LanguageManager once per view holder, when the holder is
 * created.
 */
package app.language2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.language.LanguageManager
import app.ui.recyclerdecor.BaseListAdapter
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.locale_provider.models.Language
import java.util.Locale

class LanguageAdapter(private val appContext: Context) : BaseListAdapter<LanguageAdapter.LanguageViewHolder>() {

    private var items: MutableList<Language> = mutableListOf()

    private fun formatLanguageName(item: Language): String {
        val locale = Locale(item.localeCode)
        // This is the display name in the language itself: Locale("fr") gives "français", which
        // the last step turns into "Français".
        var name = locale.getDisplayName(locale)

        // Fixed native names for these locale codes
        when (item.localeCode) {
            "me" -> name = "Crnogorski"
            "sr" -> name = "Srpski"
            "tg" -> name = "тоҷикӣ"
            "tt" -> name = "Татарча"
            "ab" -> name = "Аҧсуа бызшәа"
        }

        // SYSTEM discards the locale name in favor of a fixed string, while DEFAULT keeps it and
        // passes it into its format string.
        when (item.type) {
            Language.LanguageType.SYSTEM -> name = appContext.getString(R.string.provider_locale_system_lang)
            Language.LanguageType.DEFAULT -> name = appContext.getString(R.string.provider_locale_default_lang, name)
            else -> {}
        }

        // Capitalizes the first character using the device locale. The name must not be empty,
        // since substring(0, 1) on an empty string throws.
        return name.substring(0, 1).uppercase(Locale.getDefault()) + name.substring(1)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_lang, parent, false)
        return LanguageViewHolder(view)
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it appear on the next
     * bind.
     */
    fun setItems(languages: MutableList<Language>) {
        this.items = languages
    }

    inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleView: TextView = itemView.findViewById(R.id.item_lang_title)
        private val langContainer: ViewGroup = itemView.findViewById(R.id.item_lang_view)

        private val colorsEnabled = LanguageManager.getInstance().isSystemLanguageUnsupported()

        fun bind(item: Language, position: Int) {
            val itemName = formatLanguageName(item)
            titleView.text = itemName

            // Only "ar" gets right-to-left first-strong direction; every other code uses
            // left-to-right.
            if (item.localeCode == "ar") {
                titleView.textDirection = TextView.TEXT_DIRECTION_FIRST_STRONG_RTL
            } else {
                titleView.textDirection = TextView.TEXT_DIRECTION_FIRST_STRONG_LTR
            }

            if (colorsEnabled)
                updateTextColorByType(item, position)
            else
                updateSelectionColor(item, position)
        }

        private fun updateSelectionColor(item: Language, position: Int) {
            // The current language is highlighted in the accent color and gets no click binding;
            // every other language does.
            if (LanguageManager.getInstance().isSameLanguage(item)) {
                titleView.setTextColor(ContextCompat.getColor(appContext, R.color.accent))
            } else {
                titleView.setTextColor(ContextCompat.getColor(appContext, R.color.language_item_text_color))
                bindClick(langContainer, position)
            }
        }

        private fun updateTextColorByType(item: Language, position: Int) {
            // DEFAULT is highlighted and SYSTEM is shown plainly, and neither gets a click; only
            // other types can be picked.
            when (item.type) {
                Language.LanguageType.DEFAULT -> {
                    titleView.setTextColor(ContextCompat.getColor(appContext, R.color.accent))
                }
                Language.LanguageType.SYSTEM -> {
                    titleView.setTextColor(ContextCompat.getColor(appContext, R.color.language_item_text_color))
                }
                else -> {
                    titleView.setTextColor(ContextCompat.getColor(appContext, R.color.language_item_text_color))
                    bindClick(langContainer, position)
                }
            }
        }
    }
}
