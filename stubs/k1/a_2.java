// Stand-in for the VK SDK's API method groups: a() groups, b() users.
package k1;

import params.ParameterSet;

public final class a_2 {
    private a_2() { }

    public static Groups a() {
        return new Groups();
    }

    public static Users b() {
        return new Users();
    }

    public static final class Groups {
        /** groups.isMember */
        public f_2 d(ParameterSet params) {
            return new f_2("groups.isMember", params);
        }

        /** groups.join */
        public f_2 e(ParameterSet params) {
            return new f_2("groups.join", params);
        }
    }

    public static final class Users {
        /** users.get */
        public f_2 d(ParameterSet params) {
            return new f_2("users.get", params);
        }
    }
}
