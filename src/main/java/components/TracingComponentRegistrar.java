/*
 * Wraps the factory of each named Firebase component so that creating the component happens inside
 * a FirebaseTrace section named after it. Unnamed components pass through unchanged, and the
 * returned list keeps the registrar's order.
 */
package components;

import com.google.firebase.components.ComponentRegistrar;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {

    private static Object instantiateTraced(
            String name,
            Component component, ComponentContainer container) {
        try {
            FirebaseTrace.pushTrace(name);
            return component.getFactory().create(container);
        } finally {
            FirebaseTrace.popTrace();
        }
    }

    /* public methods */

    @Override
    public List processRegistrar(ComponentRegistrar registrar) {
        List processed = new ArrayList();

        List<Component<?>> registered = registrar.getComponents();
        for (Component component : registered) {
            String name = component.getName();
            if (name != null) {
                // The loop variable is reassigned below, so the lambda captures this copy, which
                // is effectively final.
                Component original = component;
                component = component.withFactory(
                        container -> instantiateTraced(name, original, container));
            }
            processed.add(component);
        }
        return processed;
    }
}
