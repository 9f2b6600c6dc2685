/*
 * Holds process-wide RxJava schedulers, each created once in a static field when the class loads.
 * Every field except the trampoline one is built by passing a Callable to an RxJavaPlugins init
 * method. That method calls the Callable unless an init handler is registered, in which case the
 * handler receives the Callable and supplies the scheduler. Each Callable reads the static field
 * of a holder class, so the scheduler object is constructed on that Callable's first call.
 * computation() and io() then pass the stored scheduler through the matching RxJavaPlugins hook on
 * every call.
 */
package app.rx.schedulers;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;

/**
 * Тут живут подготовленные диспетчеры.
 */
public abstract class IoScheduler {

  static final Scheduler singleScheduler =
          RxJavaPlugins.initSingleScheduler(new SingleCallable());

  static final Scheduler computationScheduler =
          RxJavaPlugins.initComputationScheduler(new ComputationCallable());

  /**
   * IoCallable supplies the scheduler from TrampolineHolder, which is an instance of RxJava's
   * internal IoScheduler; the trampoline field below is a separate object.
   */
  static final Scheduler ioScheduler =
          RxJavaPlugins.initIoScheduler(new IoCallable());

  static final Scheduler trampolineScheduler =
          TrampolineScheduler.instance();

  static final Scheduler newThreadScheduler =
          RxJavaPlugins.initNewThreadScheduler(new NewThreadCallable());

  public static Scheduler computation() {
    return RxJavaPlugins.onComputationScheduler(computationScheduler);
  }

  public static Scheduler io() {
    return RxJavaPlugins.onIoScheduler(ioScheduler);
  }

  /**
   * Returned as is, while computation() and io() pass through RxJavaPlugins first.
   */
  public static Scheduler trampoline() {
    return trampolineScheduler;
  }

  static final class ComputationCallable implements Callable<Scheduler> {

    @Override
    public Scheduler call() {
      return ComputationHolder.scheduler;
    }
  }

  static final class SingleCallable implements Callable<Scheduler> {

    @Override
    public Scheduler call() {
      return SingleHolder.scheduler;
    }
  }

  static final class NewThreadCallable implements Callable<Scheduler> {

    @Override
    public Scheduler call() {
      return NewThreadHolder.scheduler;
    }
  }

  static final class IoCallable implements Callable<Scheduler> {

    @Override
    public Scheduler call() {
      return TrampolineHolder.scheduler;
    }
  }

  static abstract class NewThreadHolder {
    static final Scheduler scheduler = new NewThreadScheduler();
  }

  static abstract class TrampolineHolder {
    static final Scheduler scheduler = new io.reactivex.internal.schedulers.IoScheduler();
  }

  static abstract class ComputationHolder {
    static final Scheduler scheduler = new ComputationScheduler();
  }

  static abstract class SingleHolder {
    static final Scheduler scheduler = new SingleScheduler();
  }
}
