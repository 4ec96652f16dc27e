/*
 * Immutable pair: the constructor sets both final fields once, and after that only the getters
 * read them; because it is Serializable, a choice can be written out along with whatever holds it.
 */
package com.lorsavio.lib.form.bean;

import java.io.Serializable;

/**
 * One id/name choice of a multi-select row's fixed list.
 */
public class PandBean implements Serializable {
    private static final long serialVersionUID = 3407381052367461845L;

    private final String id;
    private final String name;

    public PandBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
