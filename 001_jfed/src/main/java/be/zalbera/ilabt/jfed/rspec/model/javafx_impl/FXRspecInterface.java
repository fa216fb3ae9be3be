package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.w3c.dom.Element;

/**
 * An interface element of a node. The client id and the address list write through to the XML;
 * renaming the interface also renames its reference in the link it is bound to.
 */
public class FXRspecInterface implements RspecInterface {
    private final Element element;
    private final StringProperty clientId = new SimpleStringProperty();
    private final ObservableList<IpAddress> ipAddresses = FXCollections.observableArrayList();

    FXRspecInterface(Element element) {
        this.element = element;
        clientId.set(element.getAttribute("client_id"));
        for (Element ip : FXModelRspec.children(element, "ip")) {
            ipAddresses.add(new IpAddress(ip.getAttribute("address"),
                    ip.hasAttribute("netmask") ? ip.getAttribute("netmask") : null,
                    ip.hasAttribute("type") ? ip.getAttribute("type") : null));
        }
        clientId.addListener((obs, oldId, newId) -> {
            Element ref = linkRef(oldId);
            element.setAttribute("client_id", newId);
            if (ref != null) {
                ref.setAttribute("client_id", newId);
            }
        });
        ipAddresses.addListener((ListChangeListener<IpAddress>) change -> {
            FXModelRspec.children(element, "ip").forEach(element::removeChild);
            for (IpAddress a : ipAddresses) {
                Element ip = element.getOwnerDocument().createElementNS(element.getNamespaceURI(), "ip");
                ip.setAttribute("address", a.getAddress());
                if (a.getNetmask() != null) {
                    ip.setAttribute("netmask", a.getNetmask());
                }
                if (a.getType() != null) {
                    ip.setAttribute("type", a.getType());
                }
                element.appendChild(ip);
            }
        });
    }

    /** The interface_ref naming this client id in a link of the RSpec, or null. */
    private Element linkRef(String id) {
        for (Element link : FXModelRspec.children(element.getOwnerDocument().getDocumentElement(), "link")) {
            for (Element ref : FXModelRspec.children(link, "interface_ref")) {
                if (ref.getAttribute("client_id").equals(id)) {
                    return ref;
                }
            }
        }
        return null;
    }

    @Override
    public String getClientId() {
        return clientId.get();
    }

    public void setClientId(String clientId) {
        this.clientId.set(clientId);
    }

    public StringProperty clientIdProperty() {
        return clientId;
    }

    public boolean isLinkBound() {
        return linkRef(getClientId()) != null;
    }

    /** The link this interface is bound to, or null. */
    public FXRspecLink getLink() {
        Element ref = linkRef(getClientId());
        return ref == null ? null : new FXRspecLink((Element) ref.getParentNode());
    }

    public ObservableList<IpAddress> getIpAddresses() {
        return ipAddresses;
    }
}
