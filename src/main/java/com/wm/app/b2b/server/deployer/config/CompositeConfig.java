package com.wm.app.b2b.server.deployer.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of components deployed together, with the properties that apply to all of them.
 */
public class CompositeConfig {

    private final List<ComponentConfig> components;
    private final Map<String, PropertyConfig> properties = new HashMap<>();

    public CompositeConfig(List<ComponentConfig> components) {
        this.components = new ArrayList<>(components);
    }

    /** The components of that type, in their order. */
    public List<ComponentConfig> getComponents(String type) {
        List<ComponentConfig> list = new ArrayList<>();
        for (ComponentConfig c : components) {
            if (type.equals(c.getType())) {
                list.add(c);
            }
        }
        return list;
    }

    public void addProperty(PropertyConfig property) {
        properties.put(property.getName(), property);
    }

    public PropertyConfig getProperty(String name) {
        return properties.get(name);
    }
}
