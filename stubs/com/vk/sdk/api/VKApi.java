// Stand-in for the VK SDK's API method groups.
package com.vk.sdk.api;

public final class VKApi {
    private VKApi() { }

    public static Groups groups() {
        return new Groups();
    }

    public static Users users() {
        return new Users();
    }

    public static final class Groups {
        public VKRequest isMember(VKParameters params) {
            return new VKRequest("groups.isMember", params);
        }

        public VKRequest join(VKParameters params) {
            return new VKRequest("groups.join", params);
        }
    }

    public static final class Users {
        public VKRequest get(VKParameters params) {
            return new VKRequest("users.get", params);
        }
    }
}
