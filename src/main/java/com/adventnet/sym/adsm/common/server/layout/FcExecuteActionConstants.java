/*
 * Six fixed category ids, one per template kind: creation of users, groups, contacts and
 * computers, and modification of users and groups. Being boxed Longs, they are compared with
 * equals.
 */
package com.adventnet.sym.adsm.common.server.layout;

/** Template categories (FcLayout.CATEGORY_ID). */
public class FcExecuteActionConstants {
    public static final Long userCreationTemplateCategoryId = 1L;
    public static final Long userModificationTemplateCategoryId = 2L;
    public static final Long groupCreationTemplateCategoryId = 3L;
    public static final Long groupModificationTemplateCategoryId = 4L;
    public static final Long contactCreationTemplateCategoryId = 5L;
    public static final Long computerCreationTemplateCategoryId = 6L;
}
