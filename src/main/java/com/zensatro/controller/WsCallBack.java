/*
 * Takes the ResponseModel a finished web call hands back; its single method lets a lambda
 * implement it.
 */
package com.zensatro.controller;

import com.zensatro.model.ResponseModel;

public interface WsCallBack {
    void setResponse(ResponseModel response);
}
