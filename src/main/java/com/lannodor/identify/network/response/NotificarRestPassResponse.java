package com.lannodor.identify.network.response;

/**
 * Response of APIService.notificarRestPassword. Only its arrival is read: the notice was recorded.
 */
public class NotificarRestPassResponse {
}
