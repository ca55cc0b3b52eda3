package com.fenvedex.cache;

public interface Linkable { // an object type that supports linking in linked list of elements

    /**
     * Sets the element that follows this one in the list.
     */
    void setNext(Linkable next);

    Linkable getNext();

    boolean isValid();

}
