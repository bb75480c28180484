// Stand-in for the Facebook SDK 3.x: a Graph reply; here always an error.
package com.facebook;

public class Response {
}
