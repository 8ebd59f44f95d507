package com.wm.app.b2b.server.deployer.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One deployable asset: its name and type, a display name, its properties by name and its
 * references to the components it needs.
 */
public class ComponentConfig {

    /** A reference to another component; kind is "design" or "runtime". */
    public record Reference(String name, String componentName, String displayName, String kind) {
    }

    private final String name;
    private final String type;
    private String displayName;
    private final Map<String, PropertyConfig> properties = new LinkedHashMap<>();
    private final List<Reference> references = new ArrayList<>();

    ComponentConfig(String name, String type) {
        this.name = name;
        this.type = type;
        this.displayName = name;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void addReference(String name, String componentName, String displayName, String kind) {
        references.add(new Reference(name, componentName, displayName, kind));
    }

    public List<Reference> getReferences() {
        return references;
    }

    /** Adds the property, or replaces the one of that name. */
    public void addProperty(PropertyConfig property) {
        properties.put(property.getName(), property);
    }

    public PropertyConfig getProperty(String name) {
        return properties.get(name);
    }

    /** The properties by name; the map follows later additions. */
    public Map<String, PropertyConfig> getPropertiesAsMap() {
        return properties;
    }
}
