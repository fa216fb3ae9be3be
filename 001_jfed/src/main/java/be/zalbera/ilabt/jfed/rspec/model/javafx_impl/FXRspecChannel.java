package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.rspec.model.Channel;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import org.w3c.dom.Element;

/** A channel element of an RSpec; the setters write the attributes of the element. */
public class FXRspecChannel implements Channel {
    private final Element element;

    FXRspecChannel(Element element) {
        this.element = element;
    }

    private String attribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private void setAttribute(String name, String value) {
        if (value == null) {
            element.removeAttribute(name);
        } else {
            element.setAttribute(name, value);
        }
    }

    public String getClientId() {
        return attribute("client_id");
    }

    @Override
    public String getComponentId() {
        return attribute("component_id");
    }

    public void setComponentId(String componentId) {
        setAttribute("component_id", componentId);
    }

    @Override
    public GeniUrn getComponentManagerId() {
        return GeniUrn.parse(attribute("component_manager_id"));
    }

    public void setComponentManagerId(GeniUrn componentManagerId) {
        setAttribute("component_manager_id", componentManagerId == null ? null : componentManagerId.getValue());
    }

    @Override
    public String getComponentName() {
        return attribute("component_name");
    }

    public void setComponentName(String componentName) {
        setAttribute("component_name", componentName);
    }
}
