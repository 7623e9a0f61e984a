package com.dalteria.search.ext;

public interface ObjectBuilder<T>{

    /**
     * Returns instance of the object.
     *
     * @return an instance of the object.
     */
    T build();
}
