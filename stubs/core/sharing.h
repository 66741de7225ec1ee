/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 * What sharing.c shares with cxf.c: reading the members of a JWK.
 */
#ifndef PRIROTRA_SHARING_H
#define PRIROTRA_SHARING_H

#include <openssl/bn.h>

#include "core.h"

/* The base64url member `name` of a JWK as a BIGNUM, or NULL when it is missing. */
CORE_INTERNAL BIGNUM *jwk_bn(const char *jwk, const char *name);

#endif
