/*
 * Holds one rule from the reader dictionary: XPath-keyed actions for rename, get_childs,
 * add_childs and copy, plus AND and OR XPath conditions. readRules fills the collections in place
 * through the getters, which return the live collections, and applyAction reads them. The rename
 * and copy maps keep insertion order, while add_childs uses a ConcurrentHashMap, whose order is
 * unspecified and which rejects null keys and values.
 */
package com.welrozo.utilities.commons.parser.validator.business.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReaderRule {

    Map<String, String> actionRename = new LinkedHashMap<String, String>();
    List<String> actionGetChilds = new ArrayList<String>();
    /**
     * Each value lists child specs split on commas: the element name first, then attribute names.
     */
    Map<String, List<String[]>> actionAddChilds = new ConcurrentHashMap<String, List<String[]>>();
    Map<String, String> actionCopy = new LinkedHashMap<String, String>();

    List<String> whereAnd = new ArrayList<String>();
    List<String> whereOr = new ArrayList<String>();

    public Map<String, String> getActionRename() {
        return actionRename;
    }

    /**
     * Setters replace the whole collection, and later getter calls return the new one.
     */
    public void setActionRename(Map<String, String> actionRename) {
        this.actionRename = actionRename;
    }

    public List<String> getActionGetChilds() {
        return actionGetChilds;
    }

    public void setActionGetChilds(List<String> actionGetChilds) {
        this.actionGetChilds = actionGetChilds;
    }

    public Map<String, List<String[]>> getActionAddChilds() {
        return actionAddChilds;
    }

    public void setActionAddChilds(Map<String, List<String[]>> actionAddChilds) {
        this.actionAddChilds = actionAddChilds;
    }

    public List<String> getWhereAnd() {
        return whereAnd;
    }

    public void setWhereAnd(List<String> whereAnd) {
        this.whereAnd = whereAnd;
    }

    public List<String> getWhereOr() {
        return whereOr;
    }

    public void setWhereOr(List<String> whereOr) {
        this.whereOr = whereOr;
    }

    public Map<String, String> getActionCopy() {
        return actionCopy;
    }

    public void setActionCopy(Map<String, String> actionCopy) {
        this.actionCopy = actionCopy;
    }
}
