package app.rx.schedulers;

import eh.d_2;
import eh.e_2;
import eh.m_2;
import eh.n_2;
import jh.a_2;
import app.reactive.s_2;

import java.util.concurrent.Callable;

/**
 * Тут живут подготовленные диспетчеры.
 */
public abstract class IoScheduler {

  /**
   * Each static scheduler is built from a Callable when IoScheduler is initialized. Trampoline
   * takes no Callable.
   */
  static final s_2 singleScheduler =
          a_2.h(new SingleCallable());

  static final s_2 computationScheduler =
          a_2.e(new ComputationCallable());

  static final s_2 ioScheduler =
          a_2.f(new IoCallable());

  static final s_2 trampolineScheduler =
          n_2.g();

  static final s_2 newThreadScheduler =
          a_2.g(new NewThreadCallable());

  public static s_2 computation() {
    return a_2.r(computationScheduler);
  }

  public static s_2 io() {
    return a_2.t(ioScheduler);
  }

  /**
   * Returned as is, while computation() and io() pass through a_2 first.
   */
  public static s_2 trampoline() {
    return trampolineScheduler;
  }

  /**
   * The Callables read holder classes, so each scheduler is built only when its holder class is
   * first loaded.
   */
  static final class ComputationCallable implements Callable<s_2> {

    @Override
    public s_2 call() {
      return ComputationHolder.scheduler;
    }
  }

  static final class SingleCallable implements Callable<s_2> {

    @Override
    public s_2 call() {
      return SingleHolder.scheduler;
    }
  }

  static final class NewThreadCallable implements Callable<s_2> {

    @Override
    public s_2 call() {
      return NewThreadHolder.scheduler;
    }
  }

  static final class IoCallable implements Callable<s_2> {

    @Override
    public s_2 call() {
      return TrampolineHolder.scheduler;
    }
  }

  static abstract class NewThreadHolder {
    static final s_2 scheduler = new e_2();
  }

  static abstract class TrampolineHolder {
    static final s_2 scheduler = new d_2();
  }

  static abstract class ComputationHolder {
    static final s_2 scheduler = new eh.b_2();
  }

  static abstract class SingleHolder {
    static final s_2 scheduler = new m_2();
  }
}
