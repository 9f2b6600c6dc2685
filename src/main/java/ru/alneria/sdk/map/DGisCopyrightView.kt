package ru.alneria.sdk.map

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import ru.alneria.sdk.BuildConfig
import ru.alneria.sdk.R
import ru.alneria.sdk.androidauto.getCopyrightDrawableRes
import ru.alneria.sdk.databinding.DgisCopyrightLayoutBinding

/**
 * The map's copyright: the product logo, which opens the product's site while the map is
 * interactive, and optionally the API version.
 */
internal class DGisCopyrightView(context: Context) : FrameLayout(context) {
    private val binding = DgisCopyrightLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Opens the link of the logo; by default in a browser.
     */
    var uriOpener: (String) -> Unit = { uri ->
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    var showApiVersionInCopyrightView: Boolean = false
        set(value) {
            field = value
            // GONE rather than INVISIBLE, so a hidden version takes no space.
            binding.tvApi.visibility = if (value) View.VISIBLE else View.GONE
        }

    /**
     * The logo link works only while the map is interactive.
     */
    var interactive: Boolean = true
        set(value) {
            field = value
            // Besides turning clicks off here, the click listener checks the flag again before
            // opening a link.
            binding.ivLogo.isClickable = value
        }

    var hideDgisLogo: Boolean = false
        set(value) {
            field = value
            binding.ivLogo.visibility = if (value) View.GONE else View.VISIBLE
        }

    var productType: ProductType = ProductType.DGIS
        set(value) {
            field = value
            binding.ivLogo.setImageResource(value.getCopyrightDrawableRes())
        }

    init {
        // Wrapped so that the gravity set by MapView places it in a corner of the map.
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        binding.tvApi.text = context.getString(R.string.dgis_api_version, BuildConfig.DGIS_API_VERSION)
        // Property initialisers do not run custom setters, so the initial logo is set here
        // explicitly.
        binding.ivLogo.setImageResource(productType.getCopyrightDrawableRes())
        binding.ivLogo.setOnClickListener {
            if (interactive) {
                uriOpener(context.getString(productType.getCopyrightUriRes()))
            }
        }
        // Assigning through the setter hides the version text at start, because the initialiser
        // alone never touches the view.
        showApiVersionInCopyrightView = false
    }

    /**
     * A new ProductType constant will not compile here until it gets its own link resource.
     */
    private fun ProductType.getCopyrightUriRes(): Int = when (this) {
        ProductType.DGIS -> R.string.dgis_copyright_uri
        ProductType.URBI -> R.string.dgis_copyright_uri_urbi
    }
}
