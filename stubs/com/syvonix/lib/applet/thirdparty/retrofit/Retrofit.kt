/*
 * A stand-in for the SDK's renamed copy of Retrofit: its types are Retrofit 2.9.0's own.
 */
package com.syvonix.lib.applet.thirdparty.retrofit

typealias Call<T> = retrofit2.Call<T>
typealias Callback<T> = retrofit2.Callback<T>
typealias Response<T> = retrofit2.Response<T>
