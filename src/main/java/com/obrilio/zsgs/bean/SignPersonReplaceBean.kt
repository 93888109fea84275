package com.obrilio.zsgs.bean

/**
 * The replacement details a SignPersonBean may carry; no member of it is read yet.
 */
class SignPersonReplaceBean
