/*
 * Supplies the settings, language selection and news screens from one component. The Builder
 * accepts any subset of the three sources and build checks none of them. Each inject method
 * therefore tests only its own screen's source before use. It then obtains a presenter and a view
 * and hands them to that screen's static injector helper, which sets the activity's fields.
 */
package di;

import app.injection.NewsFactory;
import app.injection.NewsInteractorFactory;
import app.injection.NewsPresenterFactory;
import app.injection.SelectLangModule;
import app.injection.SettingsModule;

import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.select_lang.SelectLangActivity;
import com.zenrenix.taxophone.ui.settings.SettingsActivity;

import dagger.internal.Preconditions;

import news.wiring.NewsActivityBindings;

import selectlang.SelectLangInjector;
import settings.SettingsActivityInjector;

/**
 * The component of the settings, language and news screens: each screen's presenter and view come from
 * the module its builder was given.
 */
public final class AppComponent {
    private final SettingsModule settingsModule;
    private final SelectLangModule selectLangModule;
    private final NewsFactory newsFactory;

    private AppComponent(SettingsModule settingsModule, SelectLangModule selectLangModule, NewsFactory newsFactory) {
        this.settingsModule = settingsModule;
        this.selectLangModule = selectLangModule;
        this.newsFactory = newsFactory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(SettingsActivity instance) {
        // Throws IllegalStateException when settingsModule was never given. A component built only
        // with a NewsFactory can still inject NewsActivity but fails here.
        Preconditions.checkBuilderRequirement(settingsModule, SettingsModule.class);
        // checkNotNullFromProvides throws on a null result from the module, so the injector never
        // stores null.
        SettingsActivityInjector.setPresenter(instance, Preconditions.checkNotNullFromProvides(settingsModule.createSettingsPresenter()));
        SettingsActivityInjector.setView(instance, Preconditions.checkNotNullFromProvides(settingsModule.createSettingsView()));
    }

    public void inject(SelectLangActivity instance) {
        Preconditions.checkBuilderRequirement(selectLangModule, SelectLangModule.class);
        SelectLangInjector.setLangAdapter(instance, Preconditions.checkNotNullFromProvides(selectLangModule.createSelectLangPresenter()));
        SelectLangInjector.setLangListener(instance, Preconditions.checkNotNullFromProvides(selectLangModule.createSelectLangView()));
    }

    public void inject(NewsActivity instance) {
        Preconditions.checkBuilderRequirement(newsFactory, NewsFactory.class);
        // The news presenter and view are not taken from the NewsFactory directly: the static
        // NewsPresenterFactory and NewsInteractorFactory methods each receive it and produce them.
        NewsActivityBindings.bindFirstAdapter(instance, NewsPresenterFactory.provideNewsPresenter(newsFactory));
        NewsActivityBindings.bindSecondAdapter(instance, NewsInteractorFactory.provideNewsView(newsFactory));
    }

    /**
     * Each screen sets only its own module; inject fails for a screen whose module was not set.
     */
    public static final class Builder {
        private SettingsModule settingsModule;
        private SelectLangModule selectLangModule;
        private NewsFactory newsFactory;

        private Builder() {
        }

        public Builder settingsModule(SettingsModule settingsModule) {
            this.settingsModule = Preconditions.checkNotNull(settingsModule);
            return this;
        }

        public Builder selectLangModule(SelectLangModule selectLangModule) {
            this.selectLangModule = Preconditions.checkNotNull(selectLangModule);
            return this;
        }

        public Builder newsFactory(NewsFactory newsFactory) {
            this.newsFactory = Preconditions.checkNotNull(newsFactory);
            return this;
        }

        public AppComponent build() {
            // Unset modules reach the component as null, and nothing fails until the matching
            // inject runs.
            return new AppComponent(settingsModule, selectLangModule, newsFactory);
        }
    }
}
