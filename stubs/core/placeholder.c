int prirotra_placeholder(void) { return 0; }
