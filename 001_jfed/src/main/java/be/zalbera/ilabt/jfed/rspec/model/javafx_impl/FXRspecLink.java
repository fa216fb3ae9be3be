package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import org.w3c.dom.Element;

/** A link element of an RSpec, joining interfaces by {@code <interface_ref client_id/>}. */
public class FXRspecLink {
    private final Element element;

    FXRspecLink(Element element) {
        this.element = element;
    }

    public String getClientId() {
        return element.getAttribute("client_id");
    }
}
