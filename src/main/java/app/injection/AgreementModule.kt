/*
 * Each call builds a new AgreementPresenterImpl or AgreementScreenView from the stored Context;
 * nothing is cached, so sharing one instance is up to the caller.
 */
package app.injection

import android.content.Context
import app.agreement.AgreementPresenter
import app.agreement.AgreementPresenterImpl
import app.agreement.AgreementScreenView
import app.agreement.AgreementView

/**
 * Builds the agreement screen's presenter and view, each bound to the Context given here.
 */
class AgreementModule(private val context: Context) {

    fun createAgreementPresenter(): AgreementPresenter = AgreementPresenterImpl(context)

    fun createAgreementView(): AgreementView = AgreementScreenView(context)
}
