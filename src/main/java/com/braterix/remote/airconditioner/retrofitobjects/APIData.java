/*
 * Generic holder whose public data field carries one value of type T.
 */
package com.braterix.remote.airconditioner.retrofitobjects;

public class APIData<T> {
    public T data;
}
