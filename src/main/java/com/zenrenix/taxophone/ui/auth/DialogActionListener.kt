package com.zenrenix.taxophone.ui.auth

import app.dialog.BlackListDialog
import util.dialPhone
import util.sendMail

class DialogActionListener(private val dialog : BlackListDialog, private val presenter : AuthPresenterImpl) : BlackListDialog.BlackListListener {
	override fun onClose() {
		dialog.dismiss()
	}

	/**
	 * Confirm leaves the dialog open; isMailMode picks mail over phone.
	 */
	override fun onConfirm() {
		if (presenter.isMailMode) {
			val mail = presenter.taxiCompanyRepository.getEmail(presenter.garlaVexManager.currentVtmInfo())
			sendMail(presenter.context, "mailto:$mail")
		} else {
			val info = presenter.garlaVexManager.currentVtmInfo()
			val phone = presenter.taxiCompanyRepository.getPhone(info)
			// With no phone for the current entry, confirm does nothing.
			if (phone != null) {
				dialPhone(presenter.context, phone)
			}
		}
	}
}
