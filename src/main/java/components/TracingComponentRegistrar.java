package components;

import com.google.firebase.components.ComponentRegistrar;

import components.api.Component;
import components.api.ComponentContainer;
import components.api.ComponentProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps each named component's factory so that its instantiation is bracketed by ComponentTracer
 * begin and end.
 */
public class TracingComponentRegistrar implements ComponentProcessor {

    private static Object instantiateTraced(
            String name,
            Component component, ComponentContainer container) {
        try {
            ComponentTracer.begin(name);
            return component.provider().get(container);
        } finally {
            ComponentTracer.end();
        }
    }

    /* public methods */

    @Override
    public List process(ComponentRegistrar registrar) {
        // Output keeps the registrar's order. Unnamed components are added unchanged.
        List processed = new ArrayList();

        List<Component> registered = registrar.getComponents();
        for (Component component : registered) {
            String name = component.getName();
            if (name != null) {
                // The unwrapped component is captured because component is reassigned. Calling the
                // wrapped one would recurse.
                Component original = component;
                component = component.withFactory(
                        container -> instantiateTraced(name, original, container));
            }
            processed.add(component);
        }
        return processed;
    }
}
