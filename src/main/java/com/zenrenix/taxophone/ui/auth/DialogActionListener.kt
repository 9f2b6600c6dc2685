/*
 * Handles the BlackListDialog buttons for the auth presenter. Close dismisses the dialog. Confirm
 * contacts the company of the selected item, by mail when presenter.isMailMode is set and by phone
 * otherwise.
 */
package com.zenrenix.taxophone.ui.auth

import app.dialog.BlackListDialog
import app.util3.UrlLauncher

class DialogActionListener(private val dialog : BlackListDialog, private val presenter : AuthPresenterImpl) : BlackListDialog.BlackListListener {
	override fun onClose() {
		dialog.dismiss()
	}

	override fun onConfirm() {
		if (presenter.isMailMode) {
			val mail = presenter.taxiCompanyRepository.getCompanyEmail(presenter.garlaVexManager.findSelectedVtm())
			UrlLauncher.sendMail(presenter.context, "mailto:$mail")
		} else {
			val info = presenter.garlaVexManager.findSelectedVtm()
			val phone = presenter.taxiCompanyRepository.getCompanyPhone(info)
			// Confirm never dismisses the dialog, and when no phone number is found it does
			// nothing at all.
			if (phone != null) {
				UrlLauncher.openTel(presenter.context, "tel:$phone")
			}
		}
	}
}
